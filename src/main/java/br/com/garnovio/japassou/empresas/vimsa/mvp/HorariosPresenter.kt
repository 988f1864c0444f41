/*
 * Presenter for a schedule screen that keeps the lines, schedules, routes, tracks, stops and
 * positions the view reads back. It passes itself to HorariosModel, and the lists read after each
 * model call, such as horarios and trilhas, are not assigned in this class. Most retrieve methods
 * launch a coroutine and run the model on the IO dispatcher. They record exceptions to crashlytics
 * and store them in message with a "<br>" prefix. The activity or listener is then called in
 * finally, so it is notified on failure too. filterHorarios then narrows the loaded horarios for
 * display.
 */
package br.com.garnovio.japassou.empresas.vimsa.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BasePresenter
import br.com.garnovio.japassou.empresas.traversal.models.Base
import br.com.garnovio.japassou.empresas.traversal.models.TicketBase
import br.com.garnovio.japassou.empresas.traversal.models.mobilibus.BusPosition
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Point
import br.com.garnovio.japassou.models.backend.Route
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.models.backend.Stop
import br.com.garnovio.japassou.models.backend.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString

class HorariosPresenter: BasePresenter() {

    /**
     * Built with this presenter as its argument, so it exists from construction on.
     */
    private var model = HorariosModel(this)

    var key: String = ""
    var linha: Line = Line()
    var horario: Schedule = Schedule()
    var tickets: MutableList<TicketBase> = mutableListOf()
    var phone: String = ""
    var busPosition: MutableList<BusPosition> = mutableListOf()

    var tipo: Base = Base()
    var linhas: MutableList<Line> = mutableListOf()
    var horarios: MutableList<Schedule> = mutableListOf()
    var schedules: MutableList<Schedule> = mutableListOf()
    var itinerarios: MutableList<Route> = mutableListOf()
    var routes: MutableList<Route> = mutableListOf()
    var trilhas: MutableList<Track> = mutableListOf()
    var paradas: MutableList<Stop> = mutableListOf()
    var positions: MutableList<Point> = mutableListOf()
    var tipos: MutableList<Base> = mutableListOf()
    var letters: MutableList<String> = mutableListOf()
    var message: String = ""

    /**
     * Clears tipos first so repeated calls leave only the two fixed search modes, with ids "0" and
     * "1".
     */
    fun retrievePesquisa() = launch {
        tipos.clear()
        tipos.add(Base("0", "POR CÓDIGO"))
        tipos.add(Base("1", "POR LINHA"))
        activity?.updatePesquisas()
    }

    fun retrieveLinhas() = launch {
        // Reset so an error from an earlier call is not passed to this update; it stays empty when
        // no exception is thrown.
        message = ""
        try {
            withContext(Dispatchers.IO) {
                model.retrieveLinhas()
            }
        } catch (ex: Exception) {
            App.invoke().crashlytics.recordException(ex)
            message = "<br>" + ex.message
        } finally {
            activity?.updateLinhas(message)
        }
    }

    fun retrieveHorarios() = launch {
        message = ""
        try {
            withContext (Dispatchers.IO) {
                model.retrieveHorarios()
            }

            // Runs only after horarios has loaded, because the loop below needs both lists.
            withContext(Dispatchers.IO) {
                model.retrieveItinerarios()
            }

            // For each schedule, the first route whose variantID equals the schedule's lineAbbr
            // has its addresses appended sorted by position. For example, positions 3, 1, 2 are
            // added in the order 1, 2, 3.
            for (schedule in horarios) {
                if (itinerarios.isNotEmpty() && itinerarios.any { it.variantID == schedule.lineAbbr }) {
                    schedule.addresses.addAll(itinerarios.first {
                        it.variantID == schedule.lineAbbr
                    }.addresses.sortedBy { it.position })
                }
            }
        } catch (ex: Exception) {
            App.invoke().crashlytics.recordException(ex)
            message = "<br>" + ex.message
        } finally {
            activity?.updateHorarios(message)
        }
    }

    fun retrievePositions() = launch {
        withContext (Dispatchers.IO) {
            model.retrievePositions()
        }
    }

    /**
     * Fetches tracks and then stops for lineID. It gives the listener a map whose "trilha" and
     * "parada" values are the JSON of the first item matching variantID, or "" when none matches
     * or a fetch failed.
     */
    fun retrieveMaps(lineID: String, variantID: String, listener: (Map<String, String>) -> Unit) = launch {
        try {
            withContext (Dispatchers.IO) {
                model.retrieveTrilhas(lineID)
            }

            withContext (Dispatchers.IO) {
                model.retrieveParadas(lineID)
            }
        } catch (ex: Exception) {
            App.invoke().crashlytics.recordException(ex)
            message = "<br>" + ex.message
        } finally {
            listener.invoke(mutableMapOf(
                Pair("trilha", trilhas.firstOrNull { it.variantID == variantID}?.let { json.encodeToString(it) } ?: ""),
                Pair("parada", paradas.firstOrNull { it.variantID == variantID}?.let { json.encodeToString(it) } ?: "")
            ))
        }
    }

    /**
     * Suspends in the caller's coroutine instead of launching. Stops are fetched only if the track
     * fetch succeeds, and failures set message without notifying the activity.
     */
    suspend fun retriveTrilhas() {
        try {
            withContext (Dispatchers.IO) {
                model.retrieveTrilhas()
            }
        } catch (ex: Exception) {
            App.invoke().crashlytics.recordException(ex)
            message = "<br>" + ex.message
            return
        }

        try {
            withContext (Dispatchers.IO) {
                model.retrieveParadas()
            }
        } catch (ex: Exception) {
            App.invoke().crashlytics.recordException(ex)
            message = "<br>" + ex.message
        }
    }

    /**
     * Calls the model on the caller's thread with no dispatcher switch or exception handling.
     */
    fun retrievePassagens() {
        model.retrievePassagens()
    }

    /**
     * Keeps schedules matching both day and direction and sorts them by hour, then by signpost. It
     * writes each index into pos on the shared Schedule objects. For example, hours 7 B, 7 A and 6
     * become 6 with pos 0, 7 A with pos 1 and 7 B with pos 2.
     */
    fun filterHorarios(dia: String, sentido: String): MutableList<Schedule>
    {
        return horarios.filter { it.day == dia && it.direction == sentido }
            .sortedWith(compareBy({ it.hour }, { it.signpost }))
            .mapIndexed { index, schedule -> schedule.pos = index; schedule }
            .toMutableList().ifEmpty { mutableListOf() }
    }
}
