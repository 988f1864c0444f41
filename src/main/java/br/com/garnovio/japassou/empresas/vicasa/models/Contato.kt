/*
 * Holds a contact form entry as strings that all default to empty; only rg is read-only after
 * construction.
 */
package br.com.garnovio.japassou.empresas.vicasa.models

class Contato(
    var nome: String = "",
    val rg: String = "",
    var email: String = "",
    var telefone: String = "",
    var data: String = "",
    var horario: String = "",
    var local: String = "",
    var numveiculo: String = "",
    var terminal: String = "",
    var idassunto: String = "",
    var mensagem: String = ""
)
