/*
 * Holds one contact form entry as plain strings that all default to empty; every field except rg
 * can be reassigned after construction.
 */
package br.com.garnovio.japassou.empresas.central.models

class Contato (
	var nome        : String = "",
	val rg          : String = "",
	var email       : String = "",
	var telefone    : String = "",
	var data        : String = "",
	var horario     : String = "",
	var local       : String = "",
	var numveiculo  : String = "",
	var terminal    : String = "",
	var idassunto   : String = "",
	var mensagem    : String = ""
)
