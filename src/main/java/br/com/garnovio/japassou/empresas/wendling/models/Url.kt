/*
 * Holds the fixed address of the Wendling timetable page, read through main.
 */
package br.com.garnovio.japassou.empresas.wendling.models

class Url {
    val main = "http://www.wendling.tur.br/monta.asp?link=horario"
}
