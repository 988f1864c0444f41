/*
 * Holds a source entry's value, text, index and position; toString renders it as JSON through the
 * Gson of a newly created App.
 */
package br.com.garnovio.japassou.empresas.traversal.models

import br.com.garnovio.japassou.app.App
import com.google.gson.annotations.SerializedName

data class SourceBase(
    @SerializedName("value")
    var value: String = "",
    @SerializedName("text")
    var text: String = "",
    var index: String = "",
    var position: String = "",
) {
    override fun toString(): String {
        return App().gson.toJson(this)
    }
}
