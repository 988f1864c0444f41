/*
 * Gson model of a line's timetable: its code, abbreviation and name, plus separate departure lists
 * for Sunday, Saturday and weekday keys. All three entry classes inherit abrev, hora and apd from
 * CB and differ only in type. Any key missing from the JSON stays null.
 */
package br.com.garnovio.japassou.empresas.sogal.models

import com.google.gson.annotations.SerializedName

class HorarioCB {
	@SerializedName("abrevLinha")
	var abrevLinha: String? = null

	@SerializedName("horariosCBDomingo")
	var horariosCBDomingo: List<HorariosCBDomingo>? = null

	@SerializedName("horariosCBSabado")
	var horariosCBSabado: List<HorariosCBSabado>? = null

	@SerializedName("horariosCBUteis")
	var horariosCBUteis: List<HorariosCBUteis>? = null

	@SerializedName("linha")
	var linha: String? = null

	@SerializedName("nomeLinha")
	var nomeLinha: String? = null

	open class CB {
		@SerializedName("abrev")
		var abrev: String? = null

		@SerializedName("hora")
		var hora: String? = null

		@SerializedName("apd")
		var apd: String? = null
	}

	class HorariosCBDomingo: CB()
	class HorariosCBSabado: CB()
	class HorariosCBUteis: CB()
}
