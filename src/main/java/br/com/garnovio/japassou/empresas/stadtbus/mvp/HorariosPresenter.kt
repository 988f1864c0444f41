/*
 * Loads transit data (cities, lines, schedules with their routes and vehicle positions, and map
 * tracks and stops) and reports the outcome to the attached activity or a callback. Each public
 * loader launches a coroutine and runs the model's fetches on the IO dispatcher. Any exception is
 * recorded with Crashlytics and turned into an HTML-prefixed message. The fetched lists are public
 * mutable state that later steps read, so enriching and filtering schedules depends on the
 * matching fetch having run first.
 */
package br.com.garnovio.japassou.empresas.stadtbus.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BasePresenter
import br.com.garnovio.japassou.empresas.traversal.models.TicketBase
import br.com.garnovio.japassou.empresas.traversal.models.mobilibus.BusPosition
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.models.backend.City
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Point
import br.com.garnovio.japassou.models.backend.Route
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.models.backend.Stop
import br.com.garnovio.japassou.models.backend.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString

class HorariosPresenter : BasePresenter() {

    private var model = HorariosModel(this)

    var key: String = ""
    var cidade: City = City()
    var linha: Line = Line()
    var horario: Schedule = Schedule()
    var tickets: List<TicketBase> = mutableListOf()
    var phone: String = ""
    var busPosition: List<BusPosition> = mutableListOf()

    var cidades = mutableListOf<City>()
    var linhas = mutableListOf<Line>()
    var horarios = mutableListOf<Schedule>()
    var itinerarios = mutableListOf<Route>()
    var trilhas = mutableListOf<Track>()
    var paradas = mutableListOf<Stop>()
    var positions = mutableListOf<Point>()

    /**
     * Empty on success, otherwise "<br>" plus the exception message; the first three loaders reset
     * it before fetching.
     */
    var message: String = ""

    /**
     * The finally block notifies the activity in every case, with an empty message on success or
     * the error text on failure.
     */
    fun retrieveCidades(): Job {
        return launch {
            message = ""
            try {
                withContext(Dispatchers.IO) {
                    model.retrieveCidades()
                }
            } catch (e: Exception) {
                App().crashlytics.recordException(e)
                message = "<br>" + e.message.toString()
            } finally {
                activity?.updateCidades(message)
            }
        }
    }

    /**
     * Same pattern as retrieveCidades, reporting through updateLinhas.
     */
    fun retrieveLinhas(): Job {
        return launch {
            message = ""
            try {
                withContext(Dispatchers.IO) {
                    model.retrieveLinhas()
                }
            } catch (e: Exception) {
                App().crashlytics.recordException(e)
                message = "<br>" + e.message.toString()
            } finally {
                activity?.updateLinhas(message)
            }
        }
    }

    fun retrieveHorarios(): Job {
        return launch {
            message = ""
            try {
                // Positions are fetched first and outside the IO context, so they are in place
                // before schedules are enriched below.
                model.retrievePositions()
                withContext(Dispatchers.IO) {
                    model.retrieveHorarios()
                    model.retrieveItinerarios()
                }
                // A schedule gets the addresses of the first route whose variantID equals its
                // lineAbbr, sorted by position, and the points whose value equals its variantID as
                // cars. A schedule with no matching route gets no cars, even when buses match.
                horarios.forEach { schedule ->
                    if(itinerarios.isNotEmpty() && itinerarios.any { it.variantID == schedule.lineAbbr}) {
                        schedule.addresses.addAll(itinerarios.first { it.variantID == schedule.lineAbbr }.addresses.sortedBy { it.position })
                        if(positions.isNotEmpty()) {
                            val buses = positions.filter { it.value == schedule.variantID }
                            if (buses.isNotEmpty()) {
                                schedule.cars.addAll(buses)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                App().crashlytics.recordException(e)
                message = "<br>" + e.message.toString()
            } finally {
                activity?.updateHorarios(message)
            }
        }
    }

    /**
     * Calls the model directly without a catch, so any failure reaches the caller.
     */
    suspend fun retrievePositions() {
        model.retrievePositions()
    }

    /**
     * The listener gets a map whose "trilha" and "parada" entries hold the JSON of the first track
     * and stop for variantID, or an empty string when none match. It runs from finally, so it is
     * called even after a failed fetch, using whatever lists are present.
     */
    fun retrieveMaps(lineID: String, variantID: String, listener: (Map<String, String>) -> Unit): Job {
        return launch {
            try {
                withContext(Dispatchers.IO) {
                    model.retrieveTrilhas(lineID)
                }
                withContext(Dispatchers.IO) {
                    model.retrieveParadas(lineID)
                }
            } catch (e: Exception) {
                App().crashlytics.recordException(e)
                message = "<br>" + e.message.toString()
            } finally {
                val trilha = trilhas.firstOrNull { it.variantID == variantID }.let { if(it == null) "" else json.encodeToString(it) }
                val parada = paradas.firstOrNull { it.variantID == variantID }.let { if(it == null) "" else json.encodeToString(it) }
                listener(mutableMapOf("trilha" to trilha, "parada" to parada))
            }
        }
    }

    /**
     * Loads tracks and stops without a line filter; a failure only sets message and notifies
     * nobody.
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
            message = "<br>" + e.message.toString()
        }
    }

    /**
     * Keeps one day and direction, sorts by hour then signpost, and writes each schedule's rank
     * into pos. Three matches get pos 0, 1 and 2. The objects are shared with horarios, so pos
     * stays set there as well.
     */
    fun filterHorarios(dia: String, sentido: String): MutableList<Schedule> {
        return horarios.asSequence()
            .filter { it.day == dia && it.direction == sentido }
            .sortedWith(compareBy({ it.hour }, { it.signpost }))
            .toMutableList()
            .mapIndexed { index, horario ->
                horario.apply { pos = index }
            }.toMutableList().ifEmpty { mutableListOf() }

    }
}
