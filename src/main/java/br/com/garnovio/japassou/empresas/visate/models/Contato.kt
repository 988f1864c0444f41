/*
 * Carries contact-message fields as mutable strings, all empty by default, so they can be filled
 * in one at a time.
 */
package br.com.garnovio.japassou.empresas.visate.models

class Contato(
        var nome: String = "",
        var cidade: String = "",
        var estado: String = "",
        var email: String = "",
        var destinatario: String = "",
        var assunto: String = "",
        var mensagem: String = ""
)
