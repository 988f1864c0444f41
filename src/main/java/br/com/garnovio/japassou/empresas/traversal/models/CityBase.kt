/*
 * City option holding a value/text pair read from JSON keys "value" and "text", plus an
 * unannotated position field.
 */
package br.com.garnovio.japassou.empresas.traversal.models

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class CityBase(
    @SerializedName("value")
    var value: String = "",
    @SerializedName("text")
    var text: String = "",
    var position: String = ""
) {
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
