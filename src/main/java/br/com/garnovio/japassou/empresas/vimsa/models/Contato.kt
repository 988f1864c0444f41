/*
 * Contact-form data (sender, location, recipient, subject, message), with every field defaulting
 * to an empty string.
 */
package br.com.garnovio.japassou.empresas.vimsa.models

class Contato (
        var nome: String = "",
        var cidade: String = "",
        var estado: String = "",
        var email: String = "",
        var destinatario: String = "",
        var assunto: String = "",
        var mensagem: String = ""
)
