/*
 * Loads lines, days, schedules with their routes, and tickets through HorariosModel in coroutines,
 * running each model call on the IO dispatcher. The public lists hold the data the activity shows.
 * Every retrieve method except retrievePassagens clears message, records exceptions and calls back
 * the activity in finally, so the view is updated after both success and failure.
 */
package br.com.garnovio.japassou.empresas.real.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BasePresenter
import br.com.garnovio.japassou.empresas.traversal.models.TicketBase
import br.com.garnovio.japassou.models.backend.Day
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Route
import br.com.garnovio.japassou.models.backend.Schedule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HorariosPresenter : BasePresenter() {

    private var model: HorariosModel = HorariosModel(this)
    var dia: Day = Day()
    var linha: Line = Line()
    var horario: Schedule = Schedule()
    var tickets: MutableList<TicketBase> = arrayListOf()
    var dias: MutableList<Day> = arrayListOf()
    var linhas: MutableList<Line> = arrayListOf()
    var horarios: MutableList<Schedule> = arrayListOf()
    var itinerarios: MutableList<Route> = arrayListOf()

    var letters: MutableList<String> = arrayListOf()
    /**
     * Empty after success; on failure it is "<br>" followed by the exception text, which goes to
     * the activity.
     */
    var message: String = ""

    fun retrieveLinhas() = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) {
                model.retrieveLinhas()
            }

            letters.clear()
            // Index letters are the first character of each line text, deduplicated and sorted,
            // with "*" and "#" put in front. For example, "B12", "A3", "B7" give *, #, A, B. An
            // empty text throws here and ends in the catch.
            val lines = linhas.map { it.text[0].toString() }.distinct().sorted().toMutableList()
            letters.addAll(lines)
            letters.add(0, "*")
            letters.add(1, "#")
        }
        catch (e: Exception) {
            App().crashlytics.recordException(e)

            message = "<br>" + e.message
        }
        finally {
            activity?.updateLinhas(message)
        }
    }

    fun retrieveDias() = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) {
                model.retrieveDias()
            }
        }
        catch (e: Exception) {
            App().crashlytics.recordException(e)

            message = "<br>" + e.message
        }
        finally {
            activity?.updateDias(message)
        }
    }

    fun retrieveHorarios() = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) {
                model.retrieveHorarios()
            }

            withContext(Dispatchers.IO) {
                model.retrieveItinerarios()
            }

            // Runs after both IO calls so itinerarios is filled. Each schedule gets its line's
            // route addresses appended in position order. A schedule with no matching lineID makes
            // first throw, which sets message.
            horarios.forEach { model ->
                model.addresses.addAll(
                        itinerarios.first { it.lineID == model.lineID }.addresses.sortedBy { it.position }
                )
            }
        }
        catch (e: Exception) {
            App().crashlytics.recordException(e)

            message = "<br>" + e.message
        }
        finally {
            activity?.updateHorarios(message)
        }
    }

    fun retrievePassagens() = launch {
        withContext(Dispatchers.IO) {
            model.retrievePassagens()
        }
    }
}
