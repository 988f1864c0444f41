/*
 * Holds one schedule entry as a serializable data class whose fields are all mutable and default
 * to empty strings, -1 or false. The getters build an identity hash and display labels from the
 * current field values on every read, and store nothing. toString renders the entry as JSON.
 */
package br.com.garnovio.japassou.empresas.traversal.models

import br.com.garnovio.japassou.extensions.md5
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.tuc
import com.google.gson.Gson
import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class ScheduleBase(
	var pos: Int = -1,
	var abbr: String = "",
	var apd: String = "",
	var city1: String = "",
	var city2: String = "",
	var company: String = "",
	var day: String = "",
	var direction: String = "",
	var filtered: Boolean = false,
	var hour: String = "",
	var info: String = "",
	var line: String = "",
	var lineAbbr: String = "",
	var lineID: String = "",
	var position: Int = -1,
	var service: String = "",
	var shared: Boolean = false,
	var signpost: String = "",
	var track: String = "",
	var variant: String = "",
	var variantID: String = "",
	var via: String = "",
	var metaphone: String = "",
	var routes: List<RouteBase> = mutableListOf(),
	@Contextual var uuid: UUID? = null,
	var car: Car = Car(),
	var alarmID: Int = -1,
	var type: Int = -1
) {
    // MD5 of the lower-cased fields that identify a schedule; the field set depends on the company
    val id: String
		get() {
			// Colons are stripped from hour, so "07:30" adds "0730". Any company not matched here
			// uses the general field set.
			return when (company.tuc()) {
				"TRANSCAL" -> "$company$service$lineID$line$via$info$abbr$direction$day${hour.replace(":", "")}".tlc().md5()
				"SOGIL" -> "$company$service$lineID$line$direction$day${hour.replace(":", "")}".tlc().md5()
				"RODOVIÁRIA POA" -> "$company$service$direction$line$day${hour.replace(":", "")}".tlc().md5()
				else -> "$company$service$lineID$line$via$info$direction$day${hour.replace(":", "")}".tlc().md5()
			}
		}

    val dayF: String
        get() {
            // Only the "UTE" code is replaced; any other day is returned in its tuc form.
            return when (day.tuc()) {
                "UTE" -> "ÚTEIS"
                else -> day.tuc()
            }
        }

    val serviceF: String
        get() {
            // Unknown service codes give an empty string, unlike dayF, which falls back to the
            // code.
            return when (service.tuc()) {
                "INT" -> "Integração"
                "MET" -> "Metropolitano"
                "SEM" -> "Semidireto"
                "ROT" -> "Rotas"
                "COM" -> "Comum"
                "EXE" -> "Executivo"
                "URB" -> "Urbano"
                "TOD" -> "Todos"
                else -> ""
            }
        }

    override fun toString(): String {
        // Gson serializes backing fields only, so id, dayF and serviceF do not appear in the JSON.
        return Gson().toJson(this)
    }
}
