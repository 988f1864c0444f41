/*
 * Describes a route as read by Gson, mostly as strings under the lowercase or camelCase JSON names
 * in the annotations.
 */
package br.com.garnovio.japassou.empresas.sogil.models

import com.google.gson.annotations.SerializedName

/**
 * geom and stops default to null rather than empty lists, so callers must null-check them; stops
 * is List<Any>, so Gson fills it with its generic maps, lists or primitives.
 */
data class Rota (

    @SerializedName("tipo") val tipo: String = "",
    @SerializedName("code") val code: String = "",
    @SerializedName("codigoInterno") val codigoInterno: String = "",
    @SerializedName("city") val city: String = "",
    @SerializedName("geom") val geom: List<GeomItem>? = null,
    @SerializedName("way") val way: String = "",
    @SerializedName("restrito") val restrito: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("company") val company: String = "",
    @SerializedName("stops") val stops: List<Any>? = null,
    @SerializedName("key") val key: String = "",
    @SerializedName("modalidade") val modalidade: String = "",
    @SerializedName("status") val status: String = ""

)
