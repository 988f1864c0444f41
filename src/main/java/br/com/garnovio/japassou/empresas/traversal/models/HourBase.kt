/*
 * Hour option as a value/text pair from JSON keys "value" and "text", plus a position; toString
 * emits JSON through a fresh Gson.
 */
package br.com.garnovio.japassou.empresas.traversal.models

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class HourBase(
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
