/*
 * Destination option with Gson-bound "value" and "text" keys, plus unannotated index and position
 * strings, all defaulting to empty.
 */
package br.com.garnovio.japassou.empresas.traversal.models

import br.com.garnovio.japassou.app.App

import com.google.gson.annotations.SerializedName

data class DestinationBase(
    @SerializedName("value")
    var value: String = "",
    @SerializedName("text")
    var text: String = "",
    var index: String = "",
    var position: String = ""

) {
    /**
     * Builds a new App on each call and serializes this object through its gson.
     */
    override fun toString(): String {
        return App().gson.toJson(this)
    }
}
