/*
 * Models a line's timetable for Gson: two lists of departure items under the HORARIOS_BC and
 * HORARIOS_CB keys, a list of itineraries, and the master name and line, and toString prints the
 * whole object as JSON.
 */
package br.com.garnovio.japassou.empresas.transcal.models

import br.com.garnovio.japassou.empresas.traversal.models.RouteBase
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class Horario {
    @SerializedName("HORARIOS_BC")
    var horariosBC: List<Item> = mutableListOf()

    @SerializedName("HORARIOS_CB")
    var horariosCB: List<Item> = mutableListOf()

    @SerializedName("ITINERARIOS")
    var itinerarios: List<Itinerarios> = mutableListOf()

    @SerializedName("NOME_MASTER")
    var nomeMaster = ""

    @SerializedName("LINHA_MASTER")
    var linhaMaster = ""

    /**
     * As an inner class, each instance holds a reference to its outer Horario; routes has no
     * SerializedName, so Gson matches it by its field name.
     */
    inner class Itinerarios (
        @SerializedName("ABREV")
        var abrev: String = "",

        @SerializedName("LINHA")
        var linha: String = "",

        @SerializedName("NOME_LINHA")
        var nomeLinha: String = "",

        @SerializedName("SENTIDO")
        var sentido: String = "",

        var routes : List<RouteBase> = mutableListOf(),
    )

    /**
     * Every field defaults to an empty string, so an item built without arguments has blank hour,
     * direction and abbreviation.
     */
    inner class Item(

        @SerializedName("ABREV")
        var abrev: String = "",
        @SerializedName("APD")
        var apd: String = "",
        @SerializedName("HORA")
        var hora: String = "",
        @SerializedName("SENTIDO")
        var sentido: String = ""
     )


    override fun toString(): String {
        /**
         * Builds a new Gson on each call and serializes the fields, nested lists included, so the
         * output is JSON text.
         */
        return Gson().toJson(this)
    }


}
