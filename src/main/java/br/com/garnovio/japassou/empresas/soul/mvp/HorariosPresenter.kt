/*
 * Loads directions, days, lines, schedules and routes through a model built with this presenter,
 * and prepares schedules for display. Each retrieve method starts a coroutine, runs the model call
 * on the IO dispatcher, and then tells the activity to refresh. The shared message field carries
 * the result to the activity: it is empty after success and holds the error text after a failure.
 * filterHorarios works on the schedule list in memory and does no loading.
 */
package br.com.garnovio.japassou.empresas.soul.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BasePresenter
import br.com.garnovio.japassou.models.backend.Day
import br.com.garnovio.japassou.models.backend.Direction
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Route
import br.com.garnovio.japassou.models.backend.Schedule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HorariosPresenter : BasePresenter() {

    /**
     * The model is given this presenter, so it can reach the public lists below.
     */
    private var model = HorariosModel(this)
    var sentido: Direction = Direction()
    var dia: Day = Day()
    var linha: Line = Line()
    var horario: Schedule = Schedule()
    var itinerario: Route = Route()
    var sentidos: MutableList<Direction> = mutableListOf()
    var dias: MutableList<Day> = mutableListOf()
    var linhas: MutableList<Line> = mutableListOf()
    var horarios: MutableList<Schedule> = mutableListOf()
    var itinerarios: MutableList<Route> = mutableListOf()
    /**
     * Reset at the start of every retrieve call, then set to "<br>" plus the exception text if
     * that call fails.
     */
    var message = ""

    /**
     * Exceptions are reported to Crashlytics rather than rethrown, so the returned Job completes
     * normally.
     */
    fun retrieveSentidos(): Job =
        launch {
            message = ""
            try {
                withContext(Dispatchers.IO) {
                    model.retrieveSentidos()
                }
            } catch (e: Exception) {
                App().crashlytics.recordException(e)
                message = "<br>${e.message}"
            } finally {
                // Runs in finally, so the activity is told to refresh after both success and
                // failure; with no activity attached, nothing is notified.
                activity?.updateSentidos(message)
            }
        }

    fun retrieveDias(): Job =
        launch {
            message = ""
            try {
                withContext(Dispatchers.IO) {
                    model.retrieveDias()
                }
            } catch (e: Exception) {
                App().crashlytics.recordException(e)
                message = "<br>${e.message}"
            } finally {
                activity?.updateDias(message)
            }
        }

    fun retrieveLinhas(): Job =
        launch {
            message = ""
            try {
                withContext(Dispatchers.IO) {
                    model.retrieveLinhas()
                }
            } catch (e: Exception) {
                App().crashlytics.recordException(e)
                message = "<br>${e.message}"
            } finally {
                activity?.updateLinhas(message)
            }
        }

    /**
     * Loads schedules first and routes second, both on IO, then merges them after returning from
     * IO.
     */
    fun retrieveHorarios(): Job =
        launch {
            message = ""
            try {
                withContext(Dispatchers.IO) {
                    model.retrieveHorarios()
                    model.retrieveItinerarios()
                }

                // Attach the addresses of the matching route to each schedule, ordered by position
                horarios.forEach { horario ->
                    if (!itinerarios.isNullOrEmpty()) {
                        // Takes the first route whose name equals the schedule's signpost. If
                        // nothing matches, the schedule is left unchanged. Addresses at positions
                        // 3, 1, 2 are appended in the order 1, 2, 3.
                        val cidadesLinha = itinerarios.find { it.name == horario.signpost }
                        if (cidadesLinha != null) {
                            horario.addresses.addAll(cidadesLinha.addresses.sortedBy { it.position })
                        }
                    }
                }

            } catch (e: Exception) {
                App().crashlytics.recordException(e)
                message = "<br>${e.message}"
            } finally {
                activity?.updateHorarios(message)
            }
        }

    /**
     * An empty filter keeps every schedule; otherwise only schedules whose line equals the filter
     * are kept.
     */
    fun filterHorarios(filter: String): MutableList<Schedule> {
        try {
            val h: MutableList<Schedule> =
                horarios.asSequence().filter { filter.isEmpty() || it.line == filter }.toMutableList()
            // Two schedules at the same hour on lines B and A come out as A first, then B.
            h.sortWith(compareBy({it.hour}, {it.line}))
            // pos is written onto the shared Schedule objects, so it reflects the most recent
            // filter call.
            h.forEachIndexed { index, schedule ->  schedule.pos = index }
            return h.toMutableList().ifEmpty { mutableListOf() }
        } catch (e: Exception) {
            // Any exception during filtering or sorting yields an empty list instead of failing
            // the caller.
            return mutableListOf()
        }
    }
}
