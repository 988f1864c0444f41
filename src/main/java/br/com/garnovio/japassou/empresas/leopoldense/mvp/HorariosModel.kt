/*
 * Loads lines, schedules and routes for the presenter through a repository built from the
 * presenter's current company name and a network implementation. Each retrieve method clears
 * result and the target presenter list, stores the raw JSON from the repository in result, then
 * parses it and appends the items to that list. Schedules and routes are fetched for
 * presenter.linha.value, so a line must be selected before those calls.
 */
package br.com.garnovio.japassou.empresas.leopoldense.mvp

import br.com.garnovio.japassou.bases.BaseModel
import br.com.garnovio.japassou.empresas.leopoldense.models.Site
import br.com.garnovio.japassou.empresas.leopoldense.mvp.data.LeopoldenseNetworkImpl
import br.com.garnovio.japassou.empresas.leopoldense.mvp.data.LeopoldenseRepository
import br.com.garnovio.japassou.empresas.traversal.models.TicketBase
import br.com.garnovio.japassou.extensions.getJson
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Route
import br.com.garnovio.japassou.models.backend.Schedule

class HorariosModel(private val presenter: HorariosPresenter = HorariosPresenter())
    : BaseModel {

    override var result: String = ""

    private val site = Site()

    private val repository = LeopoldenseRepository(
            company = presenter.app.currentCompany.name,
            network = LeopoldenseNetworkImpl()
    )

    suspend fun retrieveLinhas() {
        result = ""
        // A new list replaces linhas here, while the other methods clear their lists in place.
        presenter.linhas = mutableListOf()

        result = repository.fetchLines()

        // If the JSON parses to null, !! throws, and the list stays empty while result keeps the
        // raw text.
        presenter.linhas.addAll(
                result.getJson<List<Line>>()!!
        )
    }

    suspend fun retrieveHorarios() {
        result = ""
        presenter.horarios.clear()

        result = repository.fetchSchedules(
                lineID = presenter.linha.value
        )

        presenter.horarios.addAll(
                result.getJson<List<Schedule>>()!!
        )
    }

    suspend fun retrieveItinerarios() {
        result = ""
        presenter.itinerarios.clear()

        result = repository.fetchRoutes(
                lineID = presenter.linha.value
        )

        presenter.itinerarios.addAll(
                result.getJson<List<Route>>()!!
        )
    }

    fun retrievePassagens(): MutableList<TicketBase> {
        result = ""
        presenter.tickets.clear()
        return presenter.tickets
    }
}
