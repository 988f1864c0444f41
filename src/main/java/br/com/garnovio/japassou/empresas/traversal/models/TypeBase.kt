/*
 * Holds a type entry's value, text and position; toString returns its JSON form from a newly
 * created App's Gson.
 */
package br.com.garnovio.japassou.empresas.traversal.models

import br.com.garnovio.japassou.app.App
import com.google.gson.annotations.SerializedName

data class TypeBase(
    @SerializedName("value")
    var value: String = "",
    @SerializedName("text")
    var text: String = "",
    var position: String = "",
) {
    override fun toString(): String {
        return App().gson.toJson(this)
    }
}
