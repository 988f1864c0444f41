/*
 * Direction option tied to a company, with Gson reading "value" and "text"; company and position
 * keep their field names as JSON keys.
 */
package br.com.garnovio.japassou.empresas.traversal.models

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class DirectionBase(
    @SerializedName("value")
    var value: String = "",
    @SerializedName("text")
    var text: String = "",
    var company: String = "",
    var position : String = ""
) {
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
