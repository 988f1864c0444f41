/*
 * Describes one line that Gson reads from the Descricao, Id and IdFornecedor keys, plus a Car that
 * starts as a new default instance.
 */
package br.com.garnovio.japassou.empresas.sogil.models

import br.com.garnovio.japassou.empresas.traversal.models.Car

import com.google.gson.annotations.SerializedName

data class Linha(
    @SerializedName("Descricao")
    val descricao: String = "",
    @SerializedName("Id")
    val id: Int = 0,
    @SerializedName("IdFornecedor")
    val idFornecedor: String = "",
    var car: Car = Car()
)
