package br.com.garnovio.japassou.empresas.traversal.models

import br.com.garnovio.japassou.app.App

import com.google.gson.annotations.SerializedName

data class DayBase(
    @SerializedName("value")
    var value: String = "",
    @SerializedName("text")
    var text: String = "",
    var position: String = "",
    var textF: String = ""
) {
    /**
     * Also runs on copy(); cutting an already three-letter text leaves it unchanged.
     */
    init {
        // Shorten the day name to its first three letters, keeping the wildcard entry's text as is
        var days = "SEG"
        text = when {
            value == "*" -> text
            // For example "Terça" becomes "Ter"; shorter or empty text falls back to "SEG".
            text.isNotEmpty() && text.length >= days.length -> text.slice(IntRange(0, days.length - 1))
            else -> days
        }

    }

    override fun toString(): String {
        return App().gson.toJson(this)
    }
}
