/*
 * Loads timetable data for the current company through SoulRepository, decodes each JSON response
 * with the shared json instance and fills the matching list on the presenter. Directions and days
 * load on their own. Lines use the presenter's selected sentido, while schedules and routes also
 * use the selected linha and dia, so those selections must be set before calling them. Each call
 * resets its target list before fetching and keeps the raw response in result.
 */
package br.com.garnovio.japassou.empresas.soul.mvp

import br.com.garnovio.japassou.bases.BaseModel
import br.com.garnovio.japassou.empresas.soul.models.Site
import br.com.garnovio.japassou.empresas.soul.mvp.data.SoulNetworkImpl
import br.com.garnovio.japassou.empresas.soul.mvp.data.SoulRepository
import br.com.garnovio.japassou.empresas.traversal.models.TicketBase
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.models.backend.Day
import br.com.garnovio.japassou.models.backend.Direction
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Route
import br.com.garnovio.japassou.models.backend.Schedule
import kotlinx.serialization.decodeFromString

class HorariosModel(private val presenter: HorariosPresenter = HorariosPresenter()) : BaseModel {
    /**
     * Holds the raw JSON of the latest fetch and is cleared first in each call, so a fetch that
     * throws leaves it empty rather than holding an earlier response.
     */
    override var result: String = ""
    private val site = Site()
    /**
     * The company name is read once, when the model is built, so a later company change does not
     * reach this repository.
     */
    private val repository = SoulRepository(presenter.app.currentCompany.name, SoulNetworkImpl())

    suspend fun retrieveSentidos() {
        result = ""
        presenter.sentidos = mutableListOf()
        this.result = repository.fetchDirections()
        // An empty response yields null, which fails the non-null assertion below
        val temp = if (result == "") null else json.decodeFromString<List<Direction>?>(result)
        presenter.sentidos.addAll(temp!!)
    }

    suspend fun retrieveDias() {
        result = ""
        presenter.dias = mutableListOf()
        this.result = repository.fetchDays()
        val temp = if (result == "") null else json.decodeFromString<List<Day>?>(result)
        presenter.dias.addAll(temp!!)
    }

    suspend fun retrieveLinhas() {
        result = ""
        presenter.linhas = mutableListOf()
        // The selected direction's value is sent as the direction code, so the lines returned
        // depend on that selection.
        val codSentido = presenter.sentido.value

        this.result = repository.fetchLines(codSentido)
        val temp = if (result == "") null else json.decodeFromString<List<Line>?>(result)
        presenter.linhas.addAll(temp!!)
    }

    suspend fun retrieveHorarios() {
        result = ""
        // Clearing first means the list ends up holding only this response's schedules.
        presenter.horarios.clear()
        val codSentido = presenter.sentido.value
        val codLinha = presenter.linha.value
        val tipoDia = presenter.dia.value

        this.result = repository.fetchSchedules(codSentido, codLinha, tipoDia)
        val temp = if (result == "") null else json.decodeFromString<List<Schedule>?>(result)
        presenter.horarios.addAll(temp!!)
    }

    suspend fun retrieveItinerarios() {
        result = ""
        presenter.itinerarios.clear()
        val codSentido = presenter.sentido.value
        val codLinha = presenter.linha.value
        val tipoDia = presenter.dia.value

        this.result = repository.fetchRoutes(codSentido, codLinha, tipoDia)
        val temp = if (result == "") null else json.decodeFromString<List<Route>?>(result)
        presenter.itinerarios.addAll(temp!!)
    }

    /**
     * Returns a new empty list without calling the repository.
     */
    fun retrievePassagens(): List<TicketBase> {
        return arrayListOf()
    }

}
