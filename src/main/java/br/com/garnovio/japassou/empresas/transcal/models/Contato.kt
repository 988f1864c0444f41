/*
 * Holds a contact message's name, email, subject and body, plus fields prefixed _wpcf7, all
 * defaulting to empty strings.
 */
package br.com.garnovio.japassou.empresas.transcal.models

class Contato (
     var _wpcf7 : String = "",
     var _wpcf7_version : String = "",
     var _wpcf7_locale : String = "",
     var _wpcf7_unit_tag : String = "",
     var _wpcf7_container_post : String = "",
     var nome : String = "",
     var email : String = "",
     var assunto  : String = "",
     var mensagem  : String = ""
)
