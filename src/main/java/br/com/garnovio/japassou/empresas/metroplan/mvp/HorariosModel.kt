/*
 * Loads line data into the presenter: fetches lines, derives a sorted service list, filters lines
 * by the chosen service, and fetches schedules and routes for the chosen line. Fetching methods
 * keep the raw response in result. retrieveServicos must run before retrieveLinhas, which only
 * filters presenter.lines.
 */
package br.com.garnovio.japassou.empresas.metroplan.mvp

import br.com.garnovio.japassou.bases.BaseModel
import br.com.garnovio.japassou.empresas.metroplan.models.Site
import br.com.garnovio.japassou.empresas.metroplan.mvp.data.MetroplanNetworkImpl
import br.com.garnovio.japassou.empresas.metroplan.mvp.data.MetroplanRepository
import br.com.garnovio.japassou.empresas.traversal.models.TicketBase
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Route
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.models.backend.Service
import kotlinx.serialization.decodeFromString

class HorariosModel(private val presenter: HorariosPresenter = HorariosPresenter()) : BaseModel {

  override var result = ""

  private val site = Site()
  /**
   * Reads presenter.app.currentCompany at construction, so it must already be set.
   */
  private val repository = MetroplanRepository(presenter.app.currentCompany.name, MetroplanNetworkImpl())

  suspend fun retrieveServicos() {
    result = ""
    presenter.servicos = mutableListOf()
    presenter.lines.clear()
    result = repository.fetchLines()
    // An empty response becomes null and the !! throws instead of leaving an empty list.
    presenter.lines.addAll(
            (if (result == "") null
            else json.decodeFromString<List<Line>?>(result))!!
    )

    // One Service per distinct service name, e.g. services A, B, A give two entries.
    presenter.lines
            .distinctBy { it.service }
            .forEach { presenter.servicos.add(Service(value = it.service, text = it.service)) }
    if (presenter.servicos.size > 1) presenter.servicos.sortBy { it.text }
    if(presenter.servicos.size > 1) presenter.servicos.add(0, Service(value = "TODOS", text = "TODOS"))

  }

  suspend fun retrieveLinhas() {
    result = ""
    presenter.linhas = mutableListOf()
    presenter.linhas.addAll(
            if (presenter.servico.value != "TODOS")
              presenter.lines.filter { it.service == presenter.servico.value }
            else presenter.lines
    )
    if (presenter.linhas.size > 1) presenter.linhas.sortBy { it.text }
  }

  suspend fun retrieveHorarios() {
    result = ""
    presenter.horarios.clear()

    val linha = presenter.linha.value
    // Same empty-response rule as retrieveServicos applies here and to routes.
    result = repository.fetchSchedules(linha)
    presenter.horarios.addAll(
            (if (result == "") null
            else json.decodeFromString<List<Schedule>?>(result))!!
    )
  }

  suspend fun retrieveItinerarios() {
    result = ""
    presenter.itinerarios.clear()

    val linha = presenter.linha.value
    result = repository.fetchRoutes(linha)
    presenter.itinerarios.addAll(
            (if (result == "") null
            else json.decodeFromString<List<Route>?>(result))!!
    )
  }

  fun retrievePassagens(): List<TicketBase> {
    result = ""
    presenter.tickets.clear()
    // Returns the presenter's own list, which is always empty at this point.
    return presenter.tickets
  }

}
