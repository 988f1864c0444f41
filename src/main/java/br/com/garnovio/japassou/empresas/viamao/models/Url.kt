/*
 * Fixed web addresses: search equals main, and content appends conteudo.php to main.
 */
package br.com.garnovio.japassou.empresas.viamao.models

class Url {
    val site = "http://www.empresaviamao.com.br/"
    val main = "http://www.empresaviamao.com.br/site/"
    val search = "$main"
    val content = "$main" + "conteudo.php"
}
