/*
 * Holds one point whose lng and lat are kept as strings.
 */
package br.com.garnovio.japassou.empresas.sogil.models

import com.google.gson.annotations.SerializedName

data class GeomItem(
    @SerializedName("lng")
    val lng: String = "",
    @SerializedName("lat")
    val lat: String = ""
)
