/*
 * City record that Gson fills from the JSON keys id and cidade.
 */
package br.com.garnovio.japassou.empresas.stadtbus.models

import br.com.garnovio.japassou.app.App
import com.google.gson.annotations.SerializedName

class Cidade {
    @SerializedName("id") var id :Int = 0
    @SerializedName("cidade")   var cidade :String = ""

    var position = ""

    /**
     * Serializes the whole object, position included, as JSON.
     */
    override fun toString(): String{
        return App().gson.toJson(this)
    }
}
