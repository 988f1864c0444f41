/*
 * Loads four kinds of data through the model, each in a coroutine that runs the model call on the
 * IO dispatcher. A failure is recorded to crashlytics and turned into a message, and the activity
 * is updated in a finally block even on error. All steps share the public selection fields and
 * lists. After loading, schedules are joined with route addresses, and filterHorarios reads the
 * joined schedules.
 */
package br.com.garnovio.japassou.empresas.viamao.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BasePresenter
import br.com.garnovio.japassou.models.backend.Base
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Route
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.models.backend.Service
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HorariosPresenter : BasePresenter() {
	private var model = HorariosModel(this)
	var servico = Service()
	var tipo = Base()
	var linha = Line()
	var horario = Schedule()
	var itinerario = Route()
	var servicos = mutableListOf<Service>()
	var tipos = mutableListOf<Base>()
	var linhas = mutableListOf<Line>()
	var horarios = mutableListOf<Schedule>()
	var itinerarios = mutableListOf<Route>()
	var message = ""
	fun retrieveServicos(): Job = launch {
		// The shared message is reset first, so a later launch overwrites whatever an earlier one
		// left.
		message = ""
		try {
			try {
				withContext(Dispatchers.IO) {
					model.retrieveServicos()
				}
			} catch (e: Exception) {
				App().crashlytics.recordException(e)
				message = "<br>" + e.message
			}
		} finally {
			activity?.updateServicos(message)
		}
	}

	fun retrieveTipos(): Job = launch {
		message = ""
		try {
			try {
				withContext(Dispatchers.IO) {
					model.retrieveTipos()
				}
			} catch (e: Exception) {
				App().crashlytics.recordException(e)
				message = "<br>" + e.message
			}
		} finally {
			activity?.updateTipos(message)
		}
	}

	fun retrieveLinhas(): Job = launch {
		message = ""
		try {
			try {
				withContext(Dispatchers.IO) {
					model.retrieveLinhas()
				}
				// When tipo.value is "0" the lines are ordered by id, otherwise by text; a list of
				// size zero or one is left unsorted.
				if (linhas.size > 1) linhas.sortWith(compareBy { if (tipo.value == "0") it.id else it.text })
			} catch (e: Exception) {
				App().crashlytics.recordException(e)
				message = "<br>" + e.message
			}
		} finally {
			activity?.updateLinhas(message)
		}
	}

	fun retrieveHorarios(): Job = launch {
		message = ""
		try {
			try {
				withContext(Dispatchers.IO) {
					model.retrieveHorarios()
					model.retrieveItinerarios()
				}
				horarios.forEach { schedule ->
					val route = itinerarios.first { it.variantID == schedule.variantID }
					// Only addresses in the schedule's direction are appended, ordered by
					// position; calling again appends them again.
					schedule.addresses.addAll(route.addresses.filter { it.direction == schedule.direction }
							.sortedBy { it.position })
				}
			} catch (e: Exception) {
				App().crashlytics.recordException(e)
				message = "<br>" + e.message
			}
		} finally {
			activity?.updateHorarios(message)
		}
	}

	fun filterHorarios(dia: String, sentido: String): List<Schedule> {
		val result = horarios.asSequence().filter { m -> m.day == dia && m.direction == sentido }
				.sortedBy { s -> s.hour }.toMutableList()
				.mapIndexed { i, s -> s.pos = i; s }.toMutableList()
		return if (result.isEmpty()) ArrayList() else result
	}
}
