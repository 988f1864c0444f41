/*
 * Loads lines for the presenter. retrieveLines fetches JSON through a repository named after the
 * current company, keeps the raw text in result, and appends the decoded Line objects to
 * presenter.linhas.
 */
package br.com.garnovio.japassou.empresas.hamburguesa.mvp

import br.com.garnovio.japassou.bases.BaseModel
import br.com.garnovio.japassou.empresas.hamburguesa.models.Site
import br.com.garnovio.japassou.empresas.hamburguesa.mvp.data.HamburguesaNetworkImpl
import br.com.garnovio.japassou.empresas.hamburguesa.mvp.data.HamburguesaRepository
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.models.backend.Line

import kotlinx.serialization.decodeFromString

class HorariosModel(private val presenter: HorariosPresenter = HorariosPresenter()) : BaseModel {

    private val site = Site()

    override var result: String = ""

    private val repository = presenter.app.currentCompany.name.let { value ->
        HamburguesaRepository(value, HamburguesaNetworkImpl())
    }

    suspend fun retrieveLines() {
        // result and presenter.linhas are reset before the fetch, so a fetch that throws leaves
        // them empty instead of holding the previous load.
        result = ""
        presenter.linhas = mutableListOf()

        result = repository.fetchLines()

        val list = (if (result != "") json.decodeFromString<List<Line>?>(result) else null)!!

        presenter.linhas.addAll(list)
    }

}
