package br.com.garnovio.japassou.empresas.sinoscap.mvp

import br.com.garnovio.japassou.bases.BaseModel
import br.com.garnovio.japassou.empresas.sinoscap.models.Site
import br.com.garnovio.japassou.empresas.sinoscap.mvp.data.SinoscapNetworkImpl
import br.com.garnovio.japassou.empresas.sinoscap.mvp.data.SinoscapRepository
import br.com.garnovio.japassou.empresas.traversal.models.TicketBase
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.models.backend.Line

import kotlinx.serialization.decodeFromString

class HorariosModel(private val presenter: HorariosPresenter = HorariosPresenter()) : BaseModel {

    override var result = ""
    private val site = Site()
    /**
     * The repository is tied to the company's name as it is when this model is built.
     */
    private val repository: SinoscapRepository = SinoscapRepository(presenter.app.currentCompany.name, SinoscapNetworkImpl())

    suspend fun retrieveLinhas() {
        result = ""
        // The old lines are dropped before the fetch, so a failed fetch leaves the list empty. A new
        // list is filled, as the shown one stays with its adapter until updateLinhas.
        presenter.linhas = mutableListOf()
        result = repository.fetchLines()
        // An empty response is not decoded and gives null.
        val linhas: List<Line>? = if (result == "") null else json.decodeFromString<List<Line>?>(result)
        presenter.linhas.addAll(linhas!!)
    }

    fun retrievePassagens() : List<TicketBase> {
        return ArrayList()
    }
}
