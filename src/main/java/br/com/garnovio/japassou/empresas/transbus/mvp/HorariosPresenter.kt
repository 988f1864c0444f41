/*
 * Loads bus lines, schedules, itineraries, tracks, stops and positions through HorariosModel on
 * the IO dispatcher, then reads this presenter's lists once those calls return. Failures are
 * recorded to Crashlytics and kept in message as "<br>" plus the exception text. The activity
 * callbacks run in finally blocks, so the view hears back whether loading worked or failed. Tracks
 * and stops must be loaded before retrieveMaps can serialize a variant.
 */
package br.com.garnovio.japassou.empresas.transbus.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BasePresenter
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

class HorariosPresenter : BasePresenter() {
    /**
     * The model is built with a reference to this presenter.
     */
    internal var model = HorariosModel(this)
    var key: String = ""
    var linha: Line = Line()
    var horario: Schedule = Schedule()
    var tickets: MutableList<TicketBase> = emptyList<TicketBase>().toMutableList()
    var phone: String = ""
    var busPosition: MutableList<BusPosition> = emptyList<BusPosition>().toMutableList()

    var linhas: MutableList<Line> = emptyList<Line>().toMutableList()
    var horarios: MutableList<Schedule> = emptyList<Schedule>().toMutableList()
    var schedules: MutableList<Schedule> = emptyList<Schedule>().toMutableList()
    var itinerarios: MutableList<Route> = emptyList<Route>().toMutableList()
    var routes: MutableList<Route> = emptyList<Route>().toMutableList()
    var trilhas: MutableList<Track> = emptyList<Track>().toMutableList()
    var paradas: MutableList<Stop> = emptyList<Stop>().toMutableList()
    var positions: MutableList<Point> = emptyList<Point>().toMutableList()

    /**
     * Empty means the last load worked. retrieveLinhas and retrieveHorarios clear it first, but
     * retrieveMaps and retriveTrilhas only set it on failure, so an older error can remain.
     */
    var message: String = ""

    fun retrieveLinhas() = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) {
                model.retrieveLinhas()
            }
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            message = "<br>${e.message}"
        } finally {
            // Runs on failure too, so the activity always gets the message; if activity is null,
            // no callback is made.
            activity?.updateLinhas(message)
        }
    }

    fun retrieveHorarios() = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) {
                model.retrieveHorarios()
                model.retrieveItinerarios()
            }

            // Attach the sorted addresses of the matching route to each schedule
            horarios.forEach {
                // Only schedules with a matching itinerary get addresses; when itinerarios is
                // empty, nothing is attached.
                when {
                    itinerarios.isNotEmpty() -> {
                        // This check keeps the call to first below from throwing when no
                        // itinerary's variantID equals the schedule's lineAbbr; that schedule is
                        // skipped.
                        if (itinerarios.none { variantID -> variantID.variantID == it.lineAbbr }) return@forEach

                        // Addresses are appended in ascending position, for example positions 3,
                        // 1, 2 are added as 1, 2, 3.
                        it.addresses.addAll(
                            itinerarios.first { variantID -> variantID.variantID == it.lineAbbr }.addresses
                                .sortedBy { address -> address.position }
                        )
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
     * Has no try block, so a model failure is not recorded or reported to the activity.
     */
    fun retrievePositions() = launch {
        withContext(Dispatchers.IO) {
            model.retrievePositions()
        }
    }

    fun retrieveMaps(
        lineID: String,
        variantID: String,
        listener: (Map<String, String>) -> Unit
    ) = launch {
        try {
            withContext(Dispatchers.IO) {
                model.retrieveTrilhas(lineID)
            }
            // Runs only after the track load returns; if that load throws, stops are not loaded
            // for this line.
            withContext(Dispatchers.IO) {
                model.retrieveParadas(lineID)
            }
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            message = "<br>${e.message}"
        } finally {
            // Serialize the track and stops of the requested variant, or empty strings if absent
            val mapTrilha = trilhas.firstOrNull { it.variantID == variantID }?.run {
                json.encodeToString(this)
            } ?: ""

            val mapParada = paradas.firstOrNull { it.variantID == variantID }?.run {
                json.encodeToString(this)
            } ?: ""

            listener(mutableMapOf("trilha" to mapTrilha, "parada" to mapParada))
        }
    }

    /**
     * A suspend function that loads without a line ID and never notifies the activity; callers
     * must read message themselves.
     */
    suspend fun retriveTrilhas() {
        try {
            withContext(Dispatchers.IO) {
                model.retrieveTrilhas()
            }
            withContext(Dispatchers.IO) {
                model.retrieveParadas()
            }
        } catch (e: Exception) {
            App().crashlytics.recordException(e)
            message = "<br>${e.message}"
        }
    }

    /**
     * Keeps schedules for one day and direction, sorted by hour, then signpost. It writes each
     * one's pos into the shared Schedule objects, for example hours 08:00, 07:00 become pos 1 and
     * 0.
     */
    fun filterHorarios(dia: String, sentido: String) = horarios.asSequence()
        .filter {
            it.day == dia && it.direction == sentido
        }.sortedWith(compareBy(Schedule::hour, Schedule::signpost))
        .mapIndexed { index, httpModel ->
            httpModel.pos = index
            httpModel
        }.toMutableList().ifEmpty {
            mutableListOf()
        }
}
