/*
 * Fetches bus lines, schedules and routes through a HorariosModel on the IO dispatcher, then tells
 * the attached activity to refresh. The model is built with this presenter, and the code
 * afterwards works on the presenter's own lists. Each schedule gets the addresses of its matching
 * route, and filterHorarios slices and numbers schedules by day and direction. Failures are logged
 * to Crashlytics and turned into a message.
 */
package br.com.garnovio.japassou.empresas.leopoldense.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BasePresenter
import br.com.garnovio.japassou.empresas.traversal.models.TicketBase
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Route
import br.com.garnovio.japassou.models.backend.Schedule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HorariosPresenter : BasePresenter() {

    private lateinit var model: HorariosModel
    var linha = Line()
    var horario = Schedule()
    var linhas = mutableListOf<Line>()
    var horarios = mutableListOf<Schedule>()

    var itinerarios = mutableListOf<Route>()
    var tickets = mutableListOf<TicketBase>()

    var message = ""

    init {
        this.model = HorariosModel(this)
    }

    fun retrieveLinhas() = launch {
        try {
            withContext(Dispatchers.IO) {
                model.retrieveLinhas()
            }
            // Sorting by text happens only when the fetch did not throw.
            this@HorariosPresenter.linhas.sortBy { it.text }
        } catch (ex: Exception) {
            App.invoke().crashlytics.recordException(ex)
            this@HorariosPresenter.message = "<br>${ex.message}"
        } finally {
            // Because this is in finally, the activity refreshes on success and failure alike, and
            // a null activity skips it.
            activity?.updateLinhas()
        }
    }

    fun retrieveHorarios() = launch {
        // Cleared first so an earlier error does not reach updateHorarios after a successful run.
        this@HorariosPresenter.message = ""
        try {
            withContext(Dispatchers.IO) {
                model.retrieveHorarios()
            }

            withContext(Dispatchers.IO) {
                model.retrieveItinerarios()
            }

            // Attach to each schedule the addresses of its matching route, ordered by position
            horarios.forEach { horario ->
                val itinerario = itinerarios.first { itinerario ->
                    itinerario.lineID == horario.lineID && itinerario.variantID == horario.variantID && itinerario.direction == horario.direction
                }
                // This runs only when a route matched. If none does, first throws, and the catch
                // leaves the remaining schedules without addresses.
                val enderecos = itinerario.addresses.sortedBy { enderecos -> enderecos.position }
                horario.addresses.addAll(enderecos)
            }
        } catch (ex: Exception) {
            App.invoke().crashlytics.recordException(ex)
            this@HorariosPresenter.message = "<br>${ex.message}"
        } finally {
            activity?.updateHorarios(message)
        }
    }

    fun filterHorarios(dia: String, sentido: String): MutableList<Schedule> {
        return try {
            // Numbering starts at 0 after sorting by hour, then signpost. For example, three
            // matches get pos 0, 1 and 2, written onto the shared schedule objects.
            var pos = 0;
            horarios.asSequence()
                .filter { horario -> horario.day == dia && horario.direction == sentido }
                .sortedWith(compareBy(Schedule::hour, Schedule::signpost)).map { horario ->
                    horario.pos = pos
                    pos++
                    horario
                }.toMutableList()
        } catch (ex: Exception) {
            // Any failure gives an empty list instead of propagating.
            mutableListOf()
        }
    }
}
