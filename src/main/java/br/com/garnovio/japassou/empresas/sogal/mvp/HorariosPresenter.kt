/*
 * Loads data for a schedules screen through a model that is built with this presenter. Each
 * retrieve method runs one model call on the IO dispatcher inside a coroutine, post-processes the
 * presenter's public lists once the call returns, and then calls back into the activity. The
 * fields tipo and linha hold the current selection, and tipo changes how lines are sorted.
 * retrieveHorarios fills horarios and itinerarios, and filterHorarios later reads horarios.
 */
package br.com.garnovio.japassou.empresas.sogal.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BasePresenter
import br.com.garnovio.japassou.empresas.traversal.models.TicketBase
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.models.backend.Base
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Route
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.models.backend.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString

class HorariosPresenter : BasePresenter() {
    private var model = HorariosModel(this)

    var tipo : Base = Base()
    var linha : Line = Line()

    var tipos : MutableList<Base> = mutableListOf()
    var linhas : MutableList<Line> = mutableListOf()
    var horarios : MutableList<Schedule> = mutableListOf()
    var itinerarios : MutableList<Route> = mutableListOf()
    var trilhas : MutableList<Track> = mutableListOf()
    var tickets : MutableList<TicketBase> = mutableListOf()
    var letters : MutableList<String> = mutableListOf()

    /**
     * All launches share this field. Each one except retrieveMaps clears it at the start. On
     * failure it becomes "<br>" plus the exception message. Because it is passed to the activity
     * in finally, the activity callback runs on success and failure alike.
     */
    var message : String = ""

    fun retrieveTipos() = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) {
                model.retrieveTipos()
            }
        } catch (ex : Exception) {
            App.invoke().crashlytics.recordException(ex)
            message = "<br>" + ex.message
        } finally {
            activity?.updateTipos(message)
        }
    }

    fun retrieveLinhas() = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) {
                model.retrieveLinhas()
            }

            // When tipo.value is "0", lines are sorted by value; otherwise they are sorted by
            // text.
            if (linhas.size > 1)
                linhas.sortBy {
                    if (tipo.value == "0") it.value else it.text
                }

            //buiding letters
            letters.clear()
            // Takes the first character of each line's text, using "A" for empty text, then
            // removes duplicates and sorts the result. For texts "Centro", "Bairro" and "", this
            // gives A, B, C, and the next step makes it "*", A, B, C.
            letters.addAll(linhas.map { (if (it.text.isNotEmpty()) it.text[0].toString() else "A") }.distinct().sorted())
            letters.add(0, "*")
        } catch (ex : Exception) {
            App.invoke().crashlytics.recordException(ex)
            message = "<br>" + ex.message
        } finally {
            activity?.updateLinhas(message)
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

            // Each schedule receives the addresses of the first route with the same lineID. Only
            // addresses in the schedule's direction are kept, ordered by position, and they are
            // appended to the addresses the schedule already holds.
            horarios.forEach { h->
                if (itinerarios.isEmpty()) return@forEach
                val addresses = h.addresses
                // A schedule whose lineID matches no route is skipped and gets no addresses; later
                // schedules in the loop are still filled.
                val route = itinerarios.firstOrNull { it.lineID == h.lineID } ?: return@forEach

                addresses.addAll(route.addresses.filter { it.direction == h.direction }.sortedBy { it.position })
            }
        } catch (ex : Exception) {
            App.invoke().crashlytics.recordException(ex)
            message = "<br>" + ex.message
        } finally {
            activity?.updateHorarios(message)
        }
    }

    fun retrieveMaps(lineID : String, listener: (Map<String, String>) -> Unit) = launch {
        try {
            withContext(Dispatchers.IO) {
                model.retrieveTrilhas(lineID)
            }
        } catch (ex : Exception) {
            App.invoke().crashlytics.recordException(ex)
            message = "<br>" + ex.message
        } finally {
            // This runs even if the fetch failed. The listener always receives the "trilha" key,
            // holding the JSON of the track whose variantID equals lineID, or an empty string if
            // there is none.
            val t = trilhas.firstOrNull { it.variantID == lineID }
            listener.invoke(
                mutableMapOf(
                    "trilha" to if (t != null) json.encodeToString(t) else ""
                )
            )
        }
    }

    fun retrievePassagens() = launch {
        // Only delegates to the model. It does not touch message and makes no activity callback.
        model.retrievePassagens()
    }

    /**
     * Keeps schedules matching both the day and the direction, sorts them by hour and then
     * signpost, and writes each one's index in that order into its shared pos field. For example,
     * hours 7 and 6 get pos 1 and pos 0.
     */
    fun filterHorarios(dia : String, sentido : String) : MutableList<Schedule> {
        val h = horarios.asSequence().filter {
            it.day == dia && it.direction == sentido
        }.sortedWith(compareBy({ it.hour }, { it.signpost }))
            .mapIndexed { i, j ->
                j.pos = i
                j
            }.toList().toMutableList()

        if (h.isEmpty()) return mutableListOf()

        return h
    }
}
