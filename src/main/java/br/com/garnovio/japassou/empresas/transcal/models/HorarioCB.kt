package br.com.garnovio.japassou.empresas.transcal.models

import com.google.gson.annotations.SerializedName

/**
 * Mirrors HorarioBC with CB keys: line data plus three nullable timetable lists whose entry
 * classes all extend CB and differ only in type.
 */
class HorarioCB {
    @SerializedName("horariosCBDomingo")
    var horariosCBDomingo: List<HorariosCBDomingo>? = null

    @SerializedName("abrevLinha")
    var abrevLinha: String? = null

    @SerializedName("linha")
    var linha: String? = null

    @SerializedName("nomeLinha")
    var nomeLinha: String? = null

    @SerializedName("horariosCBUteis")
    var horariosCBUteis: List<HorariosCBUteis>? = null

    @SerializedName("horariosCBSabado")
    var horariosCBSabado: List<HorariosCBSabado>? = null


    /**
     * Each field is a nullable String that starts null, so code reading hora, apd or abrev must
     * handle a missing value.
     */
    open class CB {
        @SerializedName("hora")
        var hora: String? = null

        @SerializedName("apd")
        var apd: String? = null

        @SerializedName("abrev")
        var abrev: String? = null
    }

    class HorariosCBDomingo : CB()
    class HorariosCBUteis : CB()
    class HorariosCBSabado : CB()
}
