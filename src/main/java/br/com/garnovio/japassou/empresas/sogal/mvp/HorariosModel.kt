/*
 * Loads bus data for the presenter's current company: types, lines, schedules, routes and tracks
 * come from the repository as JSON text, and ticket prices are scraped from a site page with
 * Jsoup. Each retrieve method first empties `result` and the matching presenter list, then keeps
 * the raw reply in `result` before decoding into that list. The schedule and route fetches read
 * the presenter's selected line, so it must be set first.
 */
package br.com.garnovio.japassou.empresas.sogal.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BaseModel
import br.com.garnovio.japassou.empresas.sogal.models.Site
import br.com.garnovio.japassou.empresas.sogal.mvp.data.SogalNetworkImpl
import br.com.garnovio.japassou.empresas.sogal.mvp.data.SogalRepository
import br.com.garnovio.japassou.empresas.traversal.models.TicketBase
import br.com.garnovio.japassou.extensions.elze
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.backend.Base
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Route
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.models.backend.Track

import kotlinx.serialization.decodeFromString

import org.jsoup.Jsoup

/**
 * The presenter is the only place results are written; the repository is bound to the company name
 * read once at construction.
 */
class HorariosModel(private val presenter: HorariosPresenter = HorariosPresenter()) : BaseModel {
    private val site = Site()
    override var result = ""
    private val repository = SogalRepository(
        presenter.app.currentCompany.name,
        SogalNetworkImpl()
    )


    suspend fun retrieveTipos() {
        result = ""
        // A new list replaces the old one here, while later methods clear their list in place and
        // keep the same instance.
        presenter.tipos = mutableListOf()

        result = repository.fetchTypes()
        // An empty reply becomes null and the !! then throws, so the caller gets the exception and
        // the presenter list stays empty.
        val tipos = (if (result == "") null else json.decodeFromString<List<Base>?>(result))!!
        presenter.tipos.addAll(tipos)
    }

    suspend fun retrieveLinhas() {
        result = ""
        presenter.linhas = mutableListOf()

        result = repository.fetchLines()
        val linhas = (if (result == "") null else json.decodeFromString<List<Line>?>(result))!!
        presenter.linhas.addAll(linhas)
    }

    suspend fun retrieveHorarios() {
        result = ""
        presenter.horarios.clear()

        result = repository.fetchSchedules(presenter.linha.value)
        val horarios = (if (result == "") null else json.decodeFromString<List<Schedule>?>(result))!!
        presenter.horarios.addAll(horarios)
    }

    suspend fun retrieveItinerarios() {
        result = ""
        presenter.itinerarios.clear()

        result = repository.fetchRoutes(presenter.linha.value)
        val itinerarios = (if (result == "") null else json.decodeFromString<List<Route>?>(result))!!
        presenter.itinerarios.addAll(itinerarios)
    }

    suspend fun retrieveTrilhas(lineID: String = "") {
        result = ""
        presenter.trilhas.clear()

        // lineID defaults to an empty string and is passed with the selected line to elze to pick
        // the id sent.
        result = repository.fetchTracks(lineID.elze(presenter.linha.value))
        val trilhas = (if (result == "") null else json.decodeFromString<List<Track>?>(result))!!
        presenter.trilhas.addAll(trilhas)
    }

    /**
     * Unlike the repository calls this runs synchronously, and an empty page returns a fresh empty
     * list instead of the presenter's.
     */
    fun retrievePassagens(): List<TicketBase> {
        result = ""
        presenter.tickets.clear()

        try {
            result = site.get(site.url.main)

            if (result == "") {
                return arrayListOf()
            }

            val doc = Jsoup.parse(result)
            // When a selector matches nothing, text() is empty and that ticket's value becomes
            // "-".
            val data1 = doc.select(".bus.bus-convencional > div").text()
            val data2 = doc.select(".bus.bus-executivo > div").text()
            val data3 = doc.select(".bus.bus-seletivo > div").text()

            presenter.tickets.add(
                TicketBase(
                    service = "Convencional",
                    line = "",
                    value = if (data1.isNotEmpty()) data1.tuc().replace(
                        "CONVENCIONAL ",
                        ""
                    ) else "-"
                )
            )
            presenter.tickets.add(
                TicketBase(
                    service = "Executivo",
                    line = "",
                    value = if (data2.isNotEmpty()) data2.tuc().replace(
                        "EXECUTIVO ",
                        ""
                    ) else "-"
                )
            )
            presenter.tickets.add(
                TicketBase(
                    service = "Seletivo",
                    line = "",
                    value = if (data3.isNotEmpty()) data3.tuc().replace(
                        "SELETIVO ",
                        ""
                    ) else "-"
                )
            )

        } catch (e: Exception) {
            // Any failure is only recorded, so tickets added before it remain in the returned
            // list.
            App.invoke().crashlytics.recordException(e)
        }

        // Returns the presenter's own list, so later clears also empty it.
        return presenter.tickets
    }
}
