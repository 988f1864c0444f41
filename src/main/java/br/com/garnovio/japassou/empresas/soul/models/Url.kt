/*
 * Holds the site's address constants.
 */
package br.com.garnovio.japassou.empresas.soul.models

class Url {
    val main = "http://www.onibus.example/site/itinerarios.php"
    val searchHorarios = "http://www.onibus.example/site/routines.php"
    /**
     * The four %s slots fill destino, lin_id, dia and sentido, in that order.
     */
    val itinerario = "http://www.onibus.example/site/itinerario_logradouros.php?nome=&destino=%s&lin_id=%s&dia=%s&sentido=%s"
    val sac = ""
    val sacSend = ""
}
