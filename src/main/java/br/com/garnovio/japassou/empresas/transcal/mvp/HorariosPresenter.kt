/*
 * Presenter for the schedule screens: it holds the current selections (type, service, route,
 * street, line, itinerary, day) and the lists they are chosen from. Each retrieve method launches
 * a coroutine that runs the matching HorariosModel call on the IO dispatcher, then reads the lists
 * afterwards and notifies the attached activity. Every retrieve method shares the single message
 * field, so the value an activity receives is whatever was last written to it.
 */
package br.com.garnovio.japassou.empresas.transcal.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BasePresenter
import br.com.garnovio.japassou.models.backend.Base
import br.com.garnovio.japassou.models.backend.City
import br.com.garnovio.japassou.models.backend.Day
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Route
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.models.backend.Service
import br.com.garnovio.japassou.models.backend.Ticket

import com.google.android.gms.maps.model.LatLng

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class HorariosPresenter : BasePresenter() {
    /**
     * The model is given this presenter; its retrieve calls run on IO threads and return before
     * the presenter reads any list.
     */
    private var model = HorariosModel(this)

    var tipo = Base()
    var servico = Service()
    var trajeto = City()
    var rua = Base()
    var linha = Line()
    var itinerario = Route()

    var passagens: MutableList<Ticket> = mutableListOf()
    var horarios: MutableList<Schedule> = mutableListOf()
    var tipos: MutableList<Base> = mutableListOf()
    var servicos: MutableList<Service> = mutableListOf()
    var trajetos: MutableList<City> = mutableListOf()
    var ruas: MutableList<Base> = mutableListOf()
    var linhas: MutableList<Line> = mutableListOf()
    var itinerarios: MutableList<Route> = mutableListOf()
    var dia = Day()
    var dias: MutableList<Day> = mutableListOf()
    var letters = mutableListOf<String>()
    /**
     * An empty string means the last call succeeded; on failure it holds "<br>" followed by the
     * exception message, and that value is passed to the activity's update method.
     */
    var message = ""

    /**
     * Both model calls share one IO block, so if retrieveHorarios throws, retrieveItinerarios is
     * skipped and no addresses are merged.
     */
    fun retrieveHorarios() = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) {
                model.retrieveHorarios()
                model.retrieveItinerarios()
            }
            // Each schedule gets the addresses of its route, sorted by position. A schedule whose
            // variantID and direction match no route's lineID and direction keeps its addresses
            // unchanged.
            horarios.forEach { hr ->
                if (itinerarios.any { it.lineID == hr.variantID && it.direction == hr.direction }) {
                    // The addresses are appended, not replaced, so whatever the schedule already
                    // holds is kept ahead of the route's sorted addresses.
                    hr.addresses.addAll(
                        itinerarios.first {
                            it.lineID == hr.variantID && it.direction == hr.direction
                        }.addresses.sortedBy { it.position }
                    )
                }
            }
        } catch (err: Exception) {
            App.invoke().crashlytics.recordException(err)
            message = "<br>${err.message}"
        } finally {
            // Runs in finally, so the activity is told on success and on failure alike; if no
            // activity is attached, the message is dropped.
            activity?.updateHorarios(message)
        }
    }

    fun retrieveTipos() = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) {
                model.retrieveTipos()
            }
        } catch (err: Exception) {
            App.invoke().crashlytics.recordException(err)
            message = "<br>${err.message}"
        } finally {
            activity?.updateTipos(message)
        }
    }

    /**
     * Unlike the other retrieve methods, this one neither clears message first nor notifies the
     * activity, so a failure here only shows up when a later call reads message before clearing
     * it.
     */
    fun retrievePassagens() = launch {
        try {
            withContext(Dispatchers.IO) {
                model.retrievePassagens()
            }
        } catch (err: Exception) {
            App.invoke().crashlytics.recordException(err)
            message = "<br>${err.message}"
        }
    }

    fun retrieveServicos() = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) {
                model.retrieveServicos()
            }
        } catch (err: Exception) {
            App.invoke().crashlytics.recordException(err)
            message = "<br>${err.message}"
        } finally {
            activity?.updateServicos(message)
        }
    }

    fun retrieveTrajetos() = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) {
                model.retrieveTrajetos()
            }
        } catch (err: Exception) {
            App.invoke().crashlytics.recordException(err)
            message = "<br>${err.message}"
        } finally {
            activity?.updateTrajetos(message)
        }
    }

    fun retrieveRuas() = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) {
                model.retrieveRuas()
            }
            // Loading streets drops any previously chosen service.
            servico = Service()
            letters.clear()
            with(letters) {
                // The first character of each street value is taken, deduplicated and sorted, then
                // "*" is put in front; for example "Rua B", "Av A" and "Rua C" give ["*", "A",
                // "R"]. An empty value makes [0] throw, which lands in the catch and sets message.
                addAll(ruas.map { it.value[0].toString() }.distinctBy { it }.sorted().toMutableList())
                add(0, "*")
            }
        } catch (err: Exception) {
            App.invoke().crashlytics.recordException(err)
            message = "<br>${err.message}"
        } finally {
            activity?.updateRuas(message)
        }
    }

    fun retrieveLinhas() = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) {
                model.retrieveLinhas()
            }
        } catch (err: Exception) {
            App.invoke().crashlytics.recordException(err)
            message = "<br>${err.message}"
        } finally {
            activity?.updateLinhas(message)
        }
    }

    fun retrieveDias() = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) {
                model.retrieveDias()
            }
        } catch (err: Exception) {
            App.invoke().crashlytics.recordException(err)
            message = "<br>${err.message}"
        } finally {
            activity?.updateDias(message)
        }
    }

    /**
     * The schedules matching the given direction are sorted by hour, then by lineAbbr, and each
     * one's pos is set to its index in the result. Because pos is written on the shared Schedule
     * objects, it reflects the most recent filter call.
     */
    fun filterHorarios(sentido: String): MutableList<Schedule> {
        val newList = mutableListOf<Schedule>()
        try {
            newList.addAll(horarios.filter {
                it.direction == sentido
            }.sortedWith(compareBy({ it.hour }, { it.lineAbbr })))
            for (i in 0 until newList.count()) {
                newList[i].pos = i
            }
        } catch (err: Exception) {
            // an empty list is returned when filtering fails
        }

        return newList
    }

    // Map loading does no work yet; it only switches back to the UI thread
    fun retrieveMaps(sentido: String, listener: (List<LatLng>) -> Unit) {
        doAsync {
            uiThread {}
        }
    }
}
