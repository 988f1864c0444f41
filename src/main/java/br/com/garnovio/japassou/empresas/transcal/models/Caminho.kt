/*
 * Gson maps each JSON key named in @SerializedName onto these mutable fields, and child lines
 * carry their own lists of street and city entries.
 */
package br.com.garnovio.japassou.empresas.transcal.models

import com.google.gson.annotations.SerializedName

class Caminho {
    @SerializedName("linhasChild")
    var linhasChild: List<LinhasChild>? = null

    @SerializedName("linha")
    var linha = ""

    @SerializedName("nomeLinha")
    var nomeLinha = ""

    @SerializedName("itinerarios")
    var itinerarios: List<Itinerario>? = null

    @SerializedName("abrevLinha")
    var abrevLinha = ""


    class LinhasChild {
        @SerializedName("linha")
        var linha = ""

        @SerializedName("itinerarios")
        var itinerarios: List<Itinerario> = mutableListOf()
    }

    class Itinerario {
        @SerializedName("logradouro")
        var logradouro = ""

        @SerializedName("cidade")
        var cidade = ""
    }
}
