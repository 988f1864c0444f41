/*
 * Holds a service entry whose value is cut to three characters when built, and whose textF turns
 * text into a three-character code, with a fallback chosen by company.
 */
package br.com.garnovio.japassou.empresas.traversal.models

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.extensions.tuc
import com.google.gson.annotations.SerializedName

data class ServiceBase(
    @SerializedName("value")
    var value: String = "",
    @SerializedName("text")
    var text: String = "",
    var company: String = "",
    var position: String = "",
) {
    // Three-letter upper-case abbreviation of the text, with a per-company fallback
    val textF: String
        get() {
            return if (company != "SOGIL") {
                // Text "Bus" gives "Bus" passed through tuc; text "Ab" is too short and falls back
                // to "EXE".
                if (text.isNotEmpty() && text.length >= 3) text.slice(0..2).tuc() else "EXE"
            } else {
                if (text.isNotEmpty() && text.length >= 3) text.slice(0..2).tuc() else "SEM"
            }
        }

    init {
        // Keep only the first three characters of longer values
        this.value = if (value.isNotEmpty() && this.value.length > 3) {
            // For example "ABCDE" becomes "ABC", while "AB" stays as is; later assignments to
            // value are not cut.
            this.value.slice(0..2)
        } else {
            this.value
        }
    }

    override fun toString(): String = App().gson.toJson(this)
}
