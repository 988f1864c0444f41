/*
 * Holds one stop parsed by Gson from the capitalized JSON keys named in each annotation.
 */
package br.com.garnovio.japassou.empresas.sogil.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so absent keys leave -1 integers, 0.0 coordinates or an empty
 * description.
 */
data class Parada(


        @SerializedName("Id") var id: Int = -1,
        @SerializedName("Descricao") var descricao: String = "",

        @SerializedName("Latitude") var latitude: Double = 0.0,
        @SerializedName("Longitude") var longitude: Double = 0.0,

        @SerializedName("IdLinha") var idLinha: Int = -1,
        @SerializedName("Sentido") var sentido: Int = -1,
        @SerializedName("Ordem") var ordem: Int = -1




)
