/*
 * Loads bus lines, schedules, routes and tickets through HorariosModel on the IO dispatcher and
 * reports each result to the activity. After each model call the presenter reads its own public
 * lists, so the model, built with this presenter, is expected to fill them. Failures are recorded
 * to crashlytics and kept in the shared message field, where an empty string means success.
 */
package br.com.garnovio.japassou.empresas.catsul.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BasePresenter
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Route
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.models.backend.Ticket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HorariosPresenter : BasePresenter() {

    private var model: HorariosModel = HorariosModel(this)
    var linha = Line()
    var horario = Schedule()
    var itinerarios = mutableListOf<Route>()
    var linhas = mutableListOf<Line>()
    var horarios = mutableListOf<Schedule>()
    var tickets = mutableListOf<Ticket>()
    var message = ""

    fun retrieveLinhas() = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) {
                model.retrieveLinhas()
            }
            // Sorting happens on the calling coroutine after the IO call returns, so the activity
            // sees lines ordered by text.
            if (linhas.size > 1) {
                linhas.sortBy { it.text }
            }
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            message = e.message.toString()
        } finally {
            // Runs in finally, so the activity is notified on both success and failure.
            activity?.updateLinhas(message)
        }
    }

    fun retrieveHorarios() = launch(Dispatchers.IO) {
        message = ""
        try {
            withContext(Dispatchers.IO) {
                model.retrieveHorarios()
            }
            // Routes must be loaded before the loop below, which matches each schedule to its
            // route.
            withContext(Dispatchers.IO) {
                model.retrieveItinerarios()
            }
            // Attach to each schedule the route addresses of its line and direction, in route order
            horarios.forEach { schedule ->
                schedule.addresses.addAll(itinerarios.first { it.lineID == schedule.lineID }
                    .addresses.filter {
                        // first throws when no route has the schedule's lineID; the catch turns
                        // that into the message.
                        it.direction == schedule.direction
                    }.sortedBy { it.position })
            }
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            message = e.message.toString()
        } finally {
            activity?.updateHorarios(message)
        }
    }

    /**
     * Has no catch, so a model failure skips the listener, which otherwise runs on the IO thread.
     */
    fun retrieveItinerarios(listener: (List<Route>) -> Unit) = launch(Dispatchers.IO) {
        withContext(Dispatchers.IO) {
            model.retrieveItinerarios()
        }
        listener(itinerarios)
    }

    fun filterHorarios(dia: String, sentido: String): List<Schedule> {
        val list = horarios.asSequence().filter { it.day == dia && it.direction == sentido }
            .sortedBy { it.hour }.toMutableList()
        // pos is written onto the shared schedule objects; for matching hours 10, 8, 9 the sorted
        // list gets pos 0, 1, 2 in order 8, 9, 10.
        var pos = 0
        list.forEach {
            it.pos = pos
            pos++
        }
        return if (list.isEmpty()) arrayListOf()
        else list
    }

    /**
     * Unlike the other loaders it neither resets message nor notifies the activity.
     */
    fun retrievePassagens() = launch {
        try {
            withContext(Dispatchers.IO) { model.retrievePassagens() }
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            message = e.message.toString()
        }
    }

}
