/*
 * Holds the state for a line timetable screen and coordinates loading it through HorariosModel,
 * which receives this presenter when it is built. The presenter never fills linhas, horarios,
 * itinerarios, trilhas or paradas itself; it reads them only after the matching model call
 * returns. Each retrieve method launches a coroutine, runs the model calls in sequence on
 * Dispatchers.IO, post-processes the lists and then notifies the activity or a listener. Failures
 * are sent to Crashlytics and kept in message, a field shared by every load method.
 */
package br.com.garnovio.japassou.empresas.visate.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BasePresenter
import br.com.garnovio.japassou.empresas.traversal.models.TicketBase
import br.com.garnovio.japassou.empresas.traversal.models.mobilibus.BusPosition
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.models.backend.Base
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

    // region --> Data Source
    private var model: HorariosModel
    var key: String
    var linha: Line
    var horario: Schedule
    var tickets: MutableList<TicketBase>
    var phone: String
    var busPosition: MutableList<BusPosition>
    var tipo: Base
    var linhas: MutableList<Line>
    var horarios: MutableList<Schedule>
    var schedules: MutableList<Schedule>
    var itinerarios: MutableList<Route>
    var routes: MutableList<Route>
    var trilhas: MutableList<Track>
    var paradas: MutableList<Stop>
    var positions: MutableList<Point>
    var tipos: MutableList<Base>
    var letters: MutableList<String>
    var message: String
    // endregion

    // region --> Life Cycle
    init {
        this.model = HorariosModel(presenter = this)
        this.key = ""
        this.linha = Line()
        this.horario = Schedule()
        this.tickets = mutableListOf<TicketBase>()
        this.phone = ""
        this.busPosition = mutableListOf<BusPosition>()
        this.tipo = Base()
        this.linhas = mutableListOf<Line>()
        this.horarios = mutableListOf<Schedule>()
        this.schedules = mutableListOf<Schedule>()
        this.itinerarios = mutableListOf<Route>()
        this.routes = mutableListOf<Route>()
        this.trilhas = mutableListOf<Track>()
        this.paradas = mutableListOf<Stop>()
        this.positions = mutableListOf<Point>()
        this.tipos = mutableListOf<Base>()
        this.letters = mutableListOf<String>()
        this.message = ""
    }
    // endregion

    // region --> retrieve methods
    fun retrieveTipos(): Job {
        return launch {
            tipos.clear()
            // The two fixed options carry values "0" and "1"; retrieveLinhas compares tipo.value
            // with "0" to choose its sort key.
            tipos.add(Base("0", "POR CÓDIGO"))
            tipos.add(Base("1", "POR LINHA"))
            activity?.let {
                it.updateTipos()
            }
        }
    }

    fun retrieveLinhas(): Job {
        return launch {
            message = ""
            try {
                withContext(Dispatchers.IO) {
                    model.retrieveLinhas()
                }

                // tipo is read at sort time, so a value of "0" sorts by id and any other value
                // sorts by text.
                if (linhas.size > 1) {
                    linhas.sortBy {
                        if (tipo.value == "0")
                            it.id
                        else
                            it.text
                    }
                }

                // incluir as opcoes de filtros
                letters.clear()
                // Builds the filter letters from the first character of each line's text, with "A"
                // for empty text, then removes duplicates and sorts them; texts "Centro", "Barra"
                // and "" give A, B, C.
                letters.addAll(
                    linhas.map {
                        if (it.text.isNotEmpty())
                            it.text[0].toString()
                        else "A"
                    }.distinct().sorted()
                )
                // The wildcard goes in front after sorting, so the example list becomes *, A, B,
                // C.
                letters.add(0, "*")
            } catch (e: Exception) {
                App.invoke().crashlytics.recordException(e)
                // On success message stays empty; on failure the activity receives the exception
                // text prefixed with "<br>".
                message = "<br>${e.message}"
            } finally {
                // Running this in finally means the activity is told on both success and failure,
                // and nothing happens while it is null.
                activity?.updateLinhas(message)
            }
        }
    }

    fun retrieveHorarios(): Job {
        return launch {
            message = ""
            try {
                withContext(Dispatchers.IO) {
                    model.retrieveHorarios()
                }
                // Itineraries are loaded only after schedules, because the merge below needs both
                // lists.
                withContext(Dispatchers.IO) {
                    model.retrieveItinerarios()
                }
                // For each schedule the first route whose variantID equals its lineAbbr gives its
                // addresses, sorted by position; schedules with no matching route keep their
                // addresses unchanged.
                horarios.forEach { h ->
                    if (itinerarios.isNotEmpty() && itinerarios.any { it.variantID == h.lineAbbr }) {
                        h.addresses.addAll(itinerarios.first { it.variantID == h.lineAbbr }.addresses.sortedBy { it.position })
                    }
                }
            } catch (e: Exception) {
                App.invoke().crashlytics.recordException(e)
                message = "<br>${e.message}"
            } finally {
                activity?.updateHorarios(message)
            }
        }
    }

    /**
     * Errors here are not caught and no view is notified; the caller only gets the Job.
     */
    fun retrievePositions(): Job {
        return launch {
            withContext(Dispatchers.IO) {
                model.retrievePositions()
            }
        }
    }

    /**
     * Loads tracks and stops for one line, then picks the entry matching variantID and encodes it
     * as JSON. Because the map is built in finally, the listener always gets both "trilha" and
     * "parada" keys, with "" when there is no match or the load failed.
     */
    fun retrieveMaps(lineID: String, variantID:String, listener: (Map<String, String>) -> Unit): Job {
        return launch {
            try {
                withContext(Dispatchers.IO) {
                    model.retrieveTrilhas(lineID)
                }

                withContext(Dispatchers.IO) {
                    model.retrieveParadas(lineID)
                }
            } catch (e: Exception) {
                App.invoke().crashlytics.recordException(e)
                // This method does not clear message first, so text left by an earlier call can
                // remain.
                message = "<br>" + e.message
            } finally {
                val c = mutableMapOf<String, String>()
                val trilha = trilhas.firstOrNull { it.variantID == variantID }?.let {
                    json.encodeToString(it)
                } ?: ""
                c["trilha"] = trilha

                val parada = paradas.firstOrNull { it.variantID == variantID }?.let {
                    json.encodeToString(it)
                } ?: ""
                c["parada"] = parada
                listener(c)
            }
        }
    }

    /**
     * Loads every track and stop with no line filter; errors are recorded into message rather than
     * thrown, so the caller must check message.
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
            App.invoke().crashlytics.recordException(e)
            message = "<br>" + e.message
        }
    }

    fun retrievePassagens() {
        // Called directly, not launched and not moved to Dispatchers.IO here.
        model.retrievePassagens()
    }

    fun filterHorarios(dia: String, sentido: String) : MutableList<Schedule> {
        // Keeps schedules of the given day and direction, ordered by hour and then by signpost for
        // equal hours.
        val l = horarios.filter { it.day == dia && it.direction == sentido }.sortedWith( compareBy ( { it.hour }, {it.signpost} )).toMutableList()
        // pos is written on the shared Schedule objects, so it shows the position from the latest
        // filter call.
        l.forEachIndexed { index, schedule ->
            schedule.pos = index
        }
        return l.toMutableList().ifEmpty { mutableListOf() }
    }
    // endregion

}
