/*
 * Gson model of a line's timetable: its code, abbreviation and name, plus separate departure lists
 * for Sunday, Saturday and weekday keys. All three entry classes inherit abrev, hora and apd from
 * BC and differ only in type. Any key missing from the JSON stays null.
 */
package br.com.garnovio.japassou.empresas.sogal.models

import com.google.gson.annotations.SerializedName

class HorarioBC {
	@SerializedName("abrevLinha")
	var abrevLinha: String? = null

	@SerializedName("horariosBCDomingo")
	var horariosBCDomingo: List<HorariosBCDomingo>? = null

	@SerializedName("horariosBCSabado")
	var horariosBCSabado: List<HorariosBCSabado>? = null

	@SerializedName("horariosBCUteis")
	var horariosBCUteis: List<HorariosBCUteis>? = null

	@SerializedName("linha")
	var linha: String? = null

	@SerializedName("nomeLinha")
	var nomeLinha: String? = null

	open class BC {
		@SerializedName("abrev")
		var abrev: String? = null

		@SerializedName("hora")
		var hora: String? = null

		@SerializedName("apd")
		var apd: String? = null
	}

	class HorariosBCDomingo: BC()
	class HorariosBCSabado: BC()
	class HorariosBCUteis: BC()
}
