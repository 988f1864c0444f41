/*
 * Loads services, lines, schedules and routes through HorariosModel on the IO dispatcher and
 * reports the outcome to the attached activity. The three retrieve methods that update the
 * activity each clear message, run the model call, record any exception to Crashlytics, set
 * message to error text and then call the matching activity update. retrieveHorarios loads
 * schedules before routes so that it can copy each schedule's route addresses. filterHorarios
 * works only on the already loaded horarios list.
 */
package br.com.garnovio.japassou.empresas.metroplan.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BasePresenter
import br.com.garnovio.japassou.empresas.traversal.models.TicketBase
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Route
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.models.backend.Service
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HorariosPresenter : BasePresenter() {
    /**
     * Built with this presenter, so the model holds a reference back to it.
     */
    private var model: HorariosModel = HorariosModel(this)

    var servico: Service = Service()
    var linha: Line = Line()
    var horario: Schedule = Schedule()

    var itinerarios: MutableList<Route> = ArrayList()
    var servicos: MutableList<Service> = ArrayList()
    var linhas: MutableList<Line> = ArrayList()
    var lines: MutableList<Line> = ArrayList()
    var horarios: MutableList<Schedule> = ArrayList()
    var tickets:  MutableList<TicketBase> = ArrayList()

    /**
     * Empty after a successful load; otherwise "<br>" followed by the exception message, which
     * becomes "<br>null" when the exception has no message.
     */
    var message = ""

    fun retrieveServicos(): Job = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) {
                model.retrieveServicos()
            }
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            message = "<br>" + e.message
        } finally {
            // Runs on success and on failure, so the activity always gets a callback. message is
            // cleared when the call starts, so it holds only this call's error text.
            activity?.updateServicos(message)
        }
    }

    fun retrieveLinhas(): Job = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) {
                model.retrieveLinhas()
            }
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            message = "<br>" + e.message
        } finally {
            activity?.updateLinhas(message)
        }
    }

    fun retrieveHorarios(): Job = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) { model.retrieveHorarios() }
            // Routes load after schedules because the loop below needs both; if a schedule's
            // lineID has no matching route, first throws and the catch turns that into message.
            withContext(Dispatchers.IO) { model.retrieveItinerarios() }
            // Attach to each schedule its route's addresses for the same direction, ordered by position
            horarios.forEach { sch ->
                sch.addresses.addAll(itinerarios.first { it.lineID == sch.lineID }.addresses.filter { it.direction == sch.direction }.sortedBy { it.position })
            }
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            message = "<br>" + e.message
        } finally {
            activity?.updateHorarios(message)
        }
    }

    fun retrieveItinerarios(listener: (List<Route>) -> Unit): Job = launch {
        withContext(Dispatchers.IO) { model.retrieveItinerarios() }
        // There is no try/catch here, so the listener runs only when the model call returns
        // normally.
        listener(itinerarios)
    }

    /**
     * Each match's pos is overwritten in place with its rank by hour, so three matches come back
     * with pos 0, 1 and 2 in hour order; a later call with other filters renumbers the same
     * objects.
     */
    fun filterHorarios(dia: String, sentido: String): List<Schedule> {
        return horarios.asSequence()
            .filter { it.day == dia && it.direction == sentido }
            .sortedBy { it.hour }
            .mapIndexed { index, horario ->
                horario.pos = index
                horario
            }
            .toMutableList()
            .ifEmpty { ArrayList() }
    }
}
