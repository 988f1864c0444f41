/*
 * Holds one line's timetable in three nullable lists under separate Gson keys. The three entry
 * types add nothing to BC, so each list's entries share the same hora, apd and abrev fields.
 */
package br.com.garnovio.japassou.empresas.transcal.models

import com.google.gson.annotations.SerializedName

class HorarioBC {
    @SerializedName("horariosBCDomingo")
    var horariosBCDomingo: List<HorariosBCDomingo>? = null

    @SerializedName("abrevLinha")
    var abrevLinha: String? = null

    @SerializedName("linha")
    var linha: String? = null

    @SerializedName("nomeLinha")
    var nomeLinha: String? = null

    @SerializedName("horariosBCUteis")
    var horariosBCUteis: List<HorariosBCUteis>? = null

    @SerializedName("horariosBCSabado")
    var horariosBCSabado: List<HorariosBCSabado>? = null


    /**
     * Open so the three empty subclasses below inherit its fields; each field starts null and
     * stays so when the JSON lacks that key.
     */
    open class BC {
        @SerializedName("hora")
        var hora: String? = null

        @SerializedName("apd")
        var apd: String? = null

        @SerializedName("abrev")
        var abrev: String? = null
    }

    class HorariosBCDomingo : BC()
    class HorariosBCUteis : BC()
    class HorariosBCSabado : BC()
}
