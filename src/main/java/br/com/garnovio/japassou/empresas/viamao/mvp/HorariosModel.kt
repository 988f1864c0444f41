/*
 * Fetches timetable data for the presenter through a ViamaoRepository and decodes each JSON reply
 * into a typed list. Each retrieve call resets result, empties or replaces the matching presenter
 * collection, and then fetches and decodes. It then appends the decoded items to that collection.
 * result keeps the last raw reply. Lines depend on the presenter's selected service, and schedules
 * and routes depend on its selected line, so those selections must be set before the matching
 * calls.
 */
package br.com.garnovio.japassou.empresas.viamao.mvp

import br.com.garnovio.japassou.bases.BaseModel
import br.com.garnovio.japassou.empresas.traversal.models.TicketBase
import br.com.garnovio.japassou.empresas.viamao.models.Site
import br.com.garnovio.japassou.empresas.viamao.mvp.data.ViamaoNetworkImpl
import br.com.garnovio.japassou.empresas.viamao.mvp.data.ViamaoRepository
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.models.backend.Base
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Route
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.models.backend.Service
import kotlinx.serialization.decodeFromString

class HorariosModel(private val presenter: HorariosPresenter = HorariosPresenter()) : BaseModel {
    /**
     * Reset to empty before each fetch, so a fetch that throws leaves an empty string rather than
     * the previous reply.
     */
    override var result = ""

    private val site = Site()

    /**
     * Built once when the model is constructed, using the current company's name at that moment.
     */
    private val repository = ViamaoRepository(presenter.app.currentCompany.nameF, ViamaoNetworkImpl())

    suspend fun retrieveServicos() {
        result = ""
        // A new list is assigned instead of clearing the old one, so references taken earlier keep
        // their previous items.
        presenter.servicos = mutableListOf()
        result = repository.fetchServices()
        // an empty response yields null and fails on the non-null assertion
        val list: List<Service>? = if (result == "") null else json.decodeFromString(result)
        presenter.servicos.addAll(list!!)
    }

    suspend fun retrieveTipos() {
        result = ""
        presenter.tipos = mutableListOf()
        result = repository.fetchTypes()
        val list: List<Base>? = if (result == "") null else json.decodeFromString(result)
        presenter.tipos.addAll(list!!)
    }

    suspend fun retrieveLinhas() {
        result = ""
        presenter.linhas = mutableListOf()
        // Reads the service currently selected in the presenter, which must be set before this
        // call.
        result = repository.fetchLines(presenter.servico.value)
        val list: List<Line>? = if (result == "") null else json.decodeFromString(result)
        presenter.linhas.addAll(list!!)
    }

    suspend fun retrieveHorarios() {
        result = ""
        // Cleared in place, unlike the service, type and line lists, so anything holding this list
        // sees it emptied.
        presenter.horarios.clear()
        result = repository.fetchSchedules(presenter.linha.value)
        val list: List<Schedule>? = if (result == "") null else json.decodeFromString(result)
        presenter.horarios.addAll(list!!)
    }

    suspend fun retrieveItinerarios() {
        result = ""
        presenter.itinerarios.clear()
        result = repository.fetchRoutes(presenter.linha.value)
        val list: List<Route>? = if (result == "") null else json.decodeFromString(result)
        presenter.itinerarios.addAll(list!!)
    }

    fun retrievePassagens(): List<TicketBase> {
        val list = ArrayList<TicketBase>()

        return list
    }
}
