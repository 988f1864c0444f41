/*
 * Gson response with a flag and a list of Any, which Gson fills with generic values such as maps,
 * doubles or strings.
 */
package br.com.garnovio.japassou.empresas.teu.models

import com.google.gson.annotations.SerializedName

data class RetornoVerificaNotificacoes(
    @SerializedName("notificacaoParada") var notificacaoParada: MutableList<Any> = mutableListOf(),
    @SerializedName("sucesso") var sucesso: Boolean = false
)
