/*
 * Loads the lists a timetable screen needs from a company repository and decodes each JSON
 * response into the presenter's collections. Every retrieve method runs the same sequence: blank
 * the shared result string, reset the matching presenter list, fetch a raw JSON string, then
 * decode it into typed models and append them. The line, schedule and route fetches read the
 * presenter's current day, city, address, service and line selections, so those must be set before
 * these calls. An empty response reaches a non-null assertion and throws instead of yielding an
 * empty list.
 */
package br.com.garnovio.japassou.empresas.transcal.mvp

import br.com.garnovio.japassou.bases.BaseModel
import br.com.garnovio.japassou.empresas.transcal.models.Site
import br.com.garnovio.japassou.empresas.transcal.mvp.data.TranscalNetworkImpl
import br.com.garnovio.japassou.empresas.transcal.mvp.data.TranscalRepository
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.models.backend.Base
import br.com.garnovio.japassou.models.backend.City
import br.com.garnovio.japassou.models.backend.Day
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Route
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.models.backend.Service
import br.com.garnovio.japassou.models.backend.Ticket
import kotlinx.serialization.decodeFromString

/**
 * The presenter defaults to a new instance, so a model built with no arguments fills lists on a
 * presenter that no other code holds.
 */
class HorariosModel(
    private val presenter: HorariosPresenter = HorariosPresenter()
) : BaseModel {
    /**
     * Holds the raw JSON of the most recent fetch. Each method blanks it first, so if a fetch
     * throws, result is left empty rather than holding the previous response.
     */
    override var result: String = ""

    private val site: Site = Site()
    /**
     * Built once at construction from the presenter's current company name, so a later company
     * change is not seen by this model.
     */
    private val repository: TranscalRepository = TranscalRepository(
        company = presenter.app.currentCompany.name,
        network = TranscalNetworkImpl()
    )

    suspend fun retrieveTipos() {
        result = ""
        presenter.apply {
            // Assigns a fresh list instead of clearing, so code still holding the old list keeps
            // its previous contents.
            tipos = mutableListOf()
        }

        result = repository.fetchTypes()
        presenter.apply {
            this@HorariosModel.result.let { content ->
                with(content) {
                    // An empty response decodes to null and fails the non-null check
                    val list: List<Base>? = if (this == "") null else json.decodeFromString(this)
                    // If the response was empty, this throws a NullPointerException after tipos
                    // was already reset, leaving the presenter with an empty list.
                    tipos.addAll(list!!)
                }
            }
        }
    }

    suspend fun retrieveDias() {
        result = ""
        presenter.apply {
            dias = mutableListOf()
        }

        result = repository.fetchDays()
        presenter.apply {
            this@HorariosModel.result.let { content ->
                with(content) {
                    val list: List<Day>? = if (this == "") null else json.decodeFromString(this)
                    dias.addAll(list!!)
                }
            }
        }
    }

    suspend fun retrieveTrajetos() {
        result = ""
        presenter.apply {
            trajetos = mutableListOf()
        }

        result = repository.fetchCities()
        presenter.apply {
            this@HorariosModel.result.let { content ->
                with(content) {
                    val list: List<City>? = if (this == "") null else json.decodeFromString(this)
                    trajetos.addAll(list!!)
                }
            }
        }
    }

    suspend fun retrieveServicos() {
        result = ""
        presenter.apply {
            servicos = mutableListOf()
        }

        result = repository.fetchServices()
        presenter.apply {
            this@HorariosModel.result.let { content ->
                with(content) {
                    val list: List<Service>? = if (this == "") null else json.decodeFromString(this)
                    servicos.addAll(list!!)
                }
            }
        }
    }

    suspend fun retrieveRuas() {
        result = ""
        presenter.apply {
            // Clears in place, unlike the methods that assign a new list, so every holder of this
            // list sees it emptied.
            ruas.clear()
        }

        result = repository.fetchAddresses()
        presenter.apply {
            this@HorariosModel.result.let { content ->
                with(content) {
                    val list: List<Base>? = if (this == "") null else json.decodeFromString(this)
                    ruas.addAll(list!!)
                }
            }
        }
    }

    suspend fun retrieveLinhas() {
        result = ""
        presenter.apply {
            linhas = mutableListOf()
        }

        // All four IDs are read from the presenter's current selections at call time. For example,
        // if the day and city are chosen but no service is, the request carries whatever
        // servico.value currently holds.
        result = repository.fetchLines(
            dayID = presenter.dia.value,
            cityID = presenter.trajeto.value,
            addressID = presenter.rua.value,
            serviceID = presenter.servico.value
        )
        presenter.apply {
            this@HorariosModel.result.let { content ->
                with(content) {
                    val list: List<Line>? = if (this == "") null else json.decodeFromString(this)
                    linhas.addAll(list!!)
                }
            }
        }
    }

    suspend fun retrieveHorarios() {
        result = ""
        presenter.apply {
            horarios.clear()
        }

        // Depends on both the selected day and the selected line, so a line must already be chosen
        // from the list that retrieveLinhas fills.
        result = repository.fetchSchedules(
            dayID = presenter.dia.value,
            lineID = presenter.linha.value
        )
        presenter.apply {
            this@HorariosModel.result.let { content ->
                with(content) {
                    val list: List<Schedule>? = if (this == "") null else json.decodeFromString(this)
                    horarios.addAll(list!!)
                }
            }
        }
    }

    suspend fun retrieveItinerarios() {
        result = ""
        presenter.apply {
            itinerarios.clear()
        }

        // Uses the same day and line selection as retrieveHorarios, so both requests describe the
        // same line on the same day.
        result = repository.fetchRoutes(
            dayID = presenter.dia.value,
            lineID = presenter.linha.value
        )
        presenter.apply {
            this@HorariosModel.result.let { content ->
                with(content) {
                    val list: List<Route>? = if (this == "") null else json.decodeFromString(this)
                    itinerarios.addAll(list!!)
                }
            }
        }
    }

    suspend fun retrieveMaps() {

    }

    suspend fun retrievePassagens() {
        result = ""
        presenter.apply {
            passagens.clear()
        }

        // The tickets response is decoded directly and not kept in result
        val tickets = repository.fetchTickets()
        presenter.apply {
            tickets.let { content ->
                with(content) {
                    // Follows the same empty-string rule as the other methods: an empty tickets
                    // response throws here, with passagens already cleared and result still empty.
                    val list: List<Ticket>? = if (this == "") null else json.decodeFromString(this)
                    passagens.addAll(list!!)
                }
            }
        }
    }

}
