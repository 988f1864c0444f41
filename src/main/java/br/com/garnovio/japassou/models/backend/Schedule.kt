/*
 * A serializable departure record for a transit line. Constructor fields drive the data class's
 * equality and copying, while body properties hold extra state outside them. Computed getters
 * derive a per-company id from selected fields, and map day and service codes to display labels.
 */
package br.com.garnovio.japassou.models.backend

import br.com.garnovio.japassou.extensions.md5
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.tuc
import kotlinx.serialization.Serializable

@Serializable
data class Schedule constructor (
    var apd: String = "",
    var cities: List<String> = listOf(),
    var day: String = "",
    var direction: String = "",
    var hour: String = "",
    var info: String = "",
    var line: String = "",
    var lineAbbr: String = "",
    var lineID: String = "",
    var service: String = "",
    var signpost: String = "",
    var track: String = "-1",
    var variant: String = "",
    var variantID: String = "",
    var via: String = ""
) {
    // Serialized, but not part of equals/hashCode/toString/copy
    var abbr: String = ""
    var addresses: MutableList<Address> = arrayListOf()
    var alarmID: Int = -1
    var cars: MutableList<Point> = arrayListOf()
    var car: Car = Car()
    var company: String = ""
    var city1: String = ""
    var city2: String = ""
    var filtered: Boolean = false
    var metaphone: String = ""
    var pos: Int = -1
    var position: Int = -1
    var shared: Boolean = false
    var routes: MutableList<Route> = arrayListOf()
    var trips: MutableList<Trip> = arrayListOf()
    var type: Int = -1

    /**
     * The fields concatenated depend on company. TRANSCAL also includes abbr, RODOVIÁRIA POA uses
     * only company, service, direction, line, day and hour, SOGIL drops via and info, and any
     * other company keeps via and info without abbr. Colons are stripped from hour, so "07:30"
     * contributes "0730".
     */
    val id: String
        get() = when (company.tuc()) {
            "TRANSCAL" -> "$company$service$lineID$line$via$info$abbr$direction$day${hour.replace(":", "")}".tlc().md5()
            "RODOVIÁRIA POA" -> "$company$service$direction$line$day${hour.replace(":", "")}".tlc().md5()
            "SOGIL" -> "$company$service$lineID$line$direction$day${hour.replace(":", "")}".tlc().md5()
            else -> "$company$service$lineID$line$via$info$direction$day${hour.replace(":", "")}".tlc().md5()
        }

    /**
     * Only "UTE" is relabelled, to "ÚTEIS". Any other day is returned in its tuc form.
     */
    val dayF: String
        get() = if (day.tuc() != "UTE") day.tuc() else "ÚTEIS"

    /**
     * Codes are matched after tuc. Unrecognized or empty codes yield an empty string.
     */
    val serviceF: String
        get() = when (service.tuc()) {
            "TOD" -> "Todos"
            "SEM" -> "Semidireto"
            "COM" -> "Comum"
            "INT" -> "Integração"
            "EXE" -> "Executivo"
            "URB" -> "Urbano"
            "ROT" -> "Rotas"
            "MET" -> "Metropolitano"
            else -> ""
        }
}
