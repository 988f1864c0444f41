/*
 * Holds one transit line record as Gson reads it from JSON, with each field bound to a JSON key.
 * Custom getters clean up values when they are read, so "TRANSVERSAL METROPOLITANA 123" comes back
 * as "TM123". toString turns the object back into JSON.
 */
package br.com.garnovio.japassou.empresas.traversal.models

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Only position is a constructor property, so the data-class equals, hashCode and copy use only
 * this field. Two lines with the same position are equal even if all their other fields differ.
 */
data class LineBase(var position: String = "") {
    var index: String = ""
    @SerializedName("codigo") var codigo = ""
    // Shortens the long company prefix in the line name
    @SerializedName("nome") var nome = ""
        get() = field.replace("TRANSVERSAL METROPOLITANA ", "TM", false)
    // Falls back to "Executivo" when the modality name is missing or too short
    @SerializedName("linha_modalidade_nome") var linhaModalidadeNome = ""
        get() { return if ((field.isNotEmpty()) && field.length >= 3) field else "Executivo"}
    /**
     * Gson can store null here. The getter turns both null and empty into "", so callers always
     * get a non-null string.
     */
    @SerializedName("via") var via:String? = ""
        get() { return if (field.isNullOrEmpty()) "" else field }
    var guid: String? = ""
    @SerializedName("value") var value: String = ""
    @SerializedName("text") var text: String = ""
    var id: String = ""
    @SerializedName("0") var m0: String = ""
    @SerializedName("1") var m1: String = ""
    @SerializedName("2") var m2: String = ""
    @SerializedName("3") var m3: String = ""
    @SerializedName("4") var m4: String = ""
    @SerializedName("5") var m5: String = ""
    @SerializedName("LINHA_MASTER") var linhaMaster: String = ""
    @SerializedName("NOME_LINHA") var nomeLinha: String = ""
    @SerializedName("DATA") var data: String = ""
    @SerializedName("NOME_MASTER") var nomeMaster: String = ""
    @SerializedName("ORIGEM") var origem: String = ""
    @SerializedName("DESTINO") var destino: String = ""
    @SerializedName("SERVICO") var servico: String = ""
    @SerializedName("COD_SERVICO") var codServico: String = ""
    @SerializedName("linhas_master") var linhasMaster: String = ""
    @SerializedName("nome_master") var nomesMaster: String = ""


    /**
     * Gson reads the backing fields directly, so this JSON shows the raw stored values, not the
     * cleaned-up getter results.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
