/*
 * Contact form fields, each a mutable string with an empty default, set after construction.
 */
package br.com.garnovio.japassou.empresas.transbus.models

class Contato(
    var nome: String = "" ,
    var cidade: String = "",
    var estado: String = "",
    var email: String = "",
    var destinatario: String = "",
    var assunto: String = "",
    var mensagem: String = ""
)
