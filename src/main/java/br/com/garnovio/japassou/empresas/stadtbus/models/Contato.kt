/*
 * Contact form fields; ContatoModel.send posts each one under a form parameter of the same name.
 */
package br.com.garnovio.japassou.empresas.stadtbus.models

class Contato(
    var nome: String = "",
    var cidade: String = "",
    var estado: String = "",
    var email: String = "",
    var destinatario: String = "",
    var assunto: String = "",
    var mensagem: String = ""
)
