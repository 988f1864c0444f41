/*
 * Holds one contact message as plain string fields, each defaulting to empty, with only rg fixed
 * after construction.
 */
package br.com.garnovio.japassou.empresas.viamao.models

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
