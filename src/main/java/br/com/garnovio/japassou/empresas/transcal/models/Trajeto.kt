/*
 * Route between two cities, read from JSON through Gson. toString turns every field back into
 * JSON.
 */
package br.com.garnovio.japassou.empresas.transcal.models

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class Trajeto {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("cidade1")
    var cidade1: String = ""

    @SerializedName("cidade2")
    var cidade2: String = ""

    /**
     * Has no SerializedName, so Gson maps it by its field name, as it does position.
     */
    var value : String = ""

    var position: String = ""

    override fun toString(): String {
        // Builds a new Gson on each call.
        return Gson().toJson(this)
    }
}
