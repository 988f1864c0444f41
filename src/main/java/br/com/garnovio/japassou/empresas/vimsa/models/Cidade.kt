/*
 * City record whose id and cidade fields map to the same-named JSON keys.
 */
package br.com.garnovio.japassou.empresas.vimsa.models

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class Cidade {

    @SerializedName("id")
    var id = 0

    @SerializedName("cidade")
    var cidade = ""

    var position = ""

    override fun toString(): String {
        // Each call builds a new Gson, so the JSON output also includes position under its field
        // name.
        return Gson().toJson(this)
    }

}
