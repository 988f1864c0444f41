/*
 * Data class holding a pair of station names, which Gson and kotlinx.serialization can both read
 * and write.
 */
package br.com.garnovio.japassou.empresas.trensurb.models

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
data class TrechosItem(
    @SerializedName("estacao1")
    var `estacao1`: String = "",
    @SerializedName("estacao2")
    var `estacao2`: String = ""
)
