/*
 * Fetches lines, schedules, routes and tickets as JSON text and decodes them into the presenter's
 * lists. Each retrieve method clears its list, stores the raw response in result, then decodes and
 * appends. Tickets come through CatsulRepository and everything else through MetroplanRepository,
 * both built with the current company name.
 */
package br.com.garnovio.japassou.empresas.catsul.mvp

import br.com.garnovio.japassou.bases.BaseModel
import br.com.garnovio.japassou.empresas.catsul.mvp.data.CatsulNetworkImpl
import br.com.garnovio.japassou.empresas.catsul.mvp.data.CatsulRepository
import br.com.garnovio.japassou.empresas.metroplan.models.Site
import br.com.garnovio.japassou.empresas.metroplan.mvp.data.MetroplanNetworkImpl
import br.com.garnovio.japassou.empresas.metroplan.mvp.data.MetroplanRepository
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Route
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.models.backend.Ticket

import kotlinx.serialization.decodeFromString

class HorariosModel(private val presenter: HorariosPresenter = HorariosPresenter()): BaseModel {
    private val site = Site()
    private val repository = MetroplanRepository(presenter.app.currentCompany.name, MetroplanNetworkImpl())
    private val repositoryCatsul = CatsulRepository(presenter.app.currentCompany.name, CatsulNetworkImpl())
    /**
     * Latest raw response; reset before each fetch, so a fetch that throws leaves it empty.
     */
    override var result: String = ""

    suspend fun retrieveLinhas()  {
        result = ""
        presenter.linhas.clear()

        result = repository.fetchLines()

        // An empty response becomes null through takeIf, so !! throws and the list stays cleared.
        presenter.linhas.addAll(result.takeIf { it != "" }?.let { json.decodeFromString<List<Line>?>(it) }!!)
    }
    suspend fun retrieveHorarios() {
        result = ""
        presenter.horarios.clear()

        // Reads the selected line at call time, so one must be chosen before this runs.
        result = repository.fetchSchedules(presenter.linha.value)

        presenter.horarios.addAll(result.takeIf { it != "" }?.let { json.decodeFromString<List<Schedule>?>(it) }!!)
    }
    suspend fun retrieveItinerarios()  {
        result = ""
        presenter.itinerarios.clear()

        result =repository.fetchRoutes(presenter.linha.value)

        presenter.itinerarios.addAll(result.takeIf { it != "" }?.let { json.decodeFromString<List<Route>?>(it) }!!)
    }

    suspend fun retrievePassagens()  {
        result = ""
        presenter.tickets.clear()

        // Same empty-response rule as the other fetches.
        result = repositoryCatsul.fetchTickets()

        presenter.tickets.addAll(result.takeIf { it != "" }?.let { json.decodeFromString<List<Ticket>?>(it) }!!)
    }
}
