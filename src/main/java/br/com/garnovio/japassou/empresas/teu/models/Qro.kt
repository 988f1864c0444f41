/*
 * Gson maps one JSON object to three strings; missing keys leave empty strings.
 */
package br.com.garnovio.japassou.empresas.teu.models

import com.google.gson.annotations.SerializedName

data class Qro(
    @SerializedName("horario") var horario: String = "",
    @SerializedName("origem") var origem: String = "",
    @SerializedName("tipoDia") var tipoDia: String = ""
)
