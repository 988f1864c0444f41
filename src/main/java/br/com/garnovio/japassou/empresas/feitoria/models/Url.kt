/*
 * Groups the company's web addresses; both search templates are built from main and filled by
 * substituting a value for %s.
 */
package br.com.garnovio.japassou.empresas.feitoria.models

@Suppress
class Url {
    val main = "https://viacaofeitoria.com.br"
    val search = "${main}/horarios.php?linha=%s"
    val searchHorarios = "${main}/horarios.php?linha=%s"
    val sac = ""
    val sacSend = ""
}
