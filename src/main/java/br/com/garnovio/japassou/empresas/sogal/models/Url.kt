/*
 * Holds three endpoint addresses. main and search share a path, over https and http. maps is a
 * format string whose two %s slots fill the linha and sentido parameters.
 */
package br.com.garnovio.japassou.empresas.sogal.models

class Url {
    var main: String = "https://bus-operator.example/wp-content/themes/MobidickTheme/linhas/searchLine.php"
    var search: String = "http://bus-operator.example/wp-content/themes/MobidickTheme/linhas/searchLine.php"
    var maps: String = "http://bus-operator.example/mapa/?linha=%s&sentido=%s"
}
