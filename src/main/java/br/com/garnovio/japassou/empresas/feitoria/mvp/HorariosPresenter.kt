/*
 * Loads lines and schedules through HorariosModel on the IO dispatcher, then reshapes the results
 * and notifies the attached activity. The model gets this presenter, and the presenter reads its
 * own lists after each model call without assigning them here. Failures go to crashlytics and
 * become an HTML-prefixed message, and the activity is always updated from finally.
 */
package br.com.garnovio.japassou.empresas.feitoria.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BasePresenter
import br.com.garnovio.japassou.empresas.traversal.models.TicketBase
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Route
import br.com.garnovio.japassou.models.backend.Schedule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HorariosPresenter : BasePresenter() {

    private var model: HorariosModel = HorariosModel(this)

    var linha: Line = Line()

    var horario: Schedule = Schedule()

    var linhas: MutableList<Line> = mutableListOf()

    var horarios: MutableList<Schedule> = mutableListOf()

    var itinerarios: MutableList<Route> = mutableListOf()

    var tickets: MutableList<TicketBase> = mutableListOf()

    var message = ""

    fun retrieveLinhas(): Job = launch {
        try {
            withContext(Dispatchers.IO) {
                model.retrieveLinhas()
            }

            // Sorting only runs when there are at least two lines to order.
            if (this@HorariosPresenter.linhas.size > 1) {
                this@HorariosPresenter.linhas.sortBy {
                    it.text
                }
            }

        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            // The message starts with a break tag, so the view is expected to render it as HTML.
            message = "<br>".plus(e.message)
        } finally {
            this@HorariosPresenter.activity?.updateLinhas()
        }
    }

    fun retrieveHorarios(): Job = launch {
        // Clearing the message keeps an earlier failure from being shown after a successful
        // reload.
        message = ""
        try {
            withContext(Dispatchers.IO) {
                model.retrieveHorarios()
                // Itineraries must be loaded before the loop below, which looks up a route for
                // each schedule.
                model.retrieveItinerarios()
            }

            // Attach to each schedule the addresses of its line's route in the same direction, ordered by position
            this@HorariosPresenter.horarios.forEach {
                // first throws when a schedule's line has no route, which ends the loop and turns
                // into the error message.
                val itinerario: Route = itinerarios.first { route -> route.lineID == it.lineID }
                it.addresses.addAll(
                    itinerario.addresses
                        .filter { adrs -> adrs.direction == it.direction }
                        .sortedBy { pos -> pos.position }
                )
            }

        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            message = "<br>".plus(e.message)
        } finally {
            this@HorariosPresenter.activity?.updateHorarios(message)
        }
    }

    fun filterHorarios(dia: String, sentido: String) : List<Schedule> {
        var toReturn: MutableList<Schedule>
        try {
            val temp = horarios
                .asSequence()
                .filter {
                    it.day == dia && it.direction == sentido
                }
                .sortedWith(compareBy({ it.hour }, { it.signpost }))
                .toMutableList()

            // pos is written onto the shared Schedule objects, giving each its index within this
            // filtered result.
            temp.forEachIndexed { index, schedule ->
                schedule.pos = index
            }

            toReturn = temp.toMutableList()
        } catch (e: Exception) {
            // Any failure yields an empty list rather than propagating.
            toReturn = mutableListOf()
        }

        return toReturn
    }
}
