/*
 * City record mapped by Gson, with an id and a name; toString serializes it to JSON through the
 * app's Gson.
 */
package br.com.garnovio.japassou.empresas.transbus.models

import br.com.garnovio.japassou.app.App

import com.google.gson.annotations.SerializedName

class Cidade {

    @SerializedName("id")
    var id: Int = 0

    @SerializedName("cidade")
    var cidade: String = ""

    /**
     * Unannotated, so Gson uses the field name itself.
     */
    var position: String = ""

    override fun toString(): String {
        return App().gson.toJson(this)
    }


}
