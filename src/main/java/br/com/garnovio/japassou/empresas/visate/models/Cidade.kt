/*
 * Holds a city id and name read by Gson from the "id" and "cidade" keys, and renders itself as
 * Gson JSON.
 */
package br.com.garnovio.japassou.empresas.visate.models

import br.com.garnovio.japassou.app.App

import com.google.gson.annotations.SerializedName

class Cidade {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("cidade")
    var cidade: String = ""

    var position = ""

    override fun toString() = App().gson.toJson(this)
}
