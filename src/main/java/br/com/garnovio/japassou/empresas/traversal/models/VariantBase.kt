/*
 * Holds a route variant with its itinerary; value and text bind to JSON keys of the same name.
 */
package br.com.garnovio.japassou.empresas.traversal.models

import br.com.garnovio.japassou.extensions.metaphone
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class VariantBase(
    @SerializedName("value")
    var value: String = "",
    @SerializedName("text")
    var text: String = "",
    var lineID : String = "",
    var company: String = "",
    var position: String = "",
    var itinerario : MutableList<RouteBase> = mutableListOf(),
) {
    /**
     * Joins the itinerary entries with commas, runs metaphone, then removes every space, leaving
     * one unbroken key.
     */
    fun itinerarioEncoded(): String = itinerario.joinToString().metaphone().replace(" ","")

    override fun toString(): String = Gson().toJson(this)
}
