/*
 * Loads lines, service days, schedules and routes as JSON through a RealRepository, and scrapes
 * ticket fares from an HTML page. The presenter is shared state: each method fills one of the
 * presenter's lists, and schedule and route fetches use whatever line and day the presenter has
 * selected at call time. The result field keeps the raw response of the latest call.
 */
package br.com.garnovio.japassou.empresas.real.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BaseModel
import br.com.garnovio.japassou.empresas.real.models.Site
import br.com.garnovio.japassou.empresas.real.mvp.data.RealNetworkImpl
import br.com.garnovio.japassou.empresas.real.mvp.data.RealRepository
import br.com.garnovio.japassou.empresas.traversal.models.TicketBase
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.models.backend.Day
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Route
import br.com.garnovio.japassou.models.backend.Schedule
import kotlin.text.Charsets
import kotlinx.serialization.decodeFromString
import org.jsoup.Jsoup

class HorariosModel(private val presenter: HorariosPresenter) : BaseModel {
    /**
     * Without an argument, the model builds its own presenter.
     */
    constructor() : this(HorariosPresenter())

    override var result: String = ""

    private val site = Site()

    /**
     * The repository is tied to the presenter's current company name when the model is created.
     */
    private val repository = RealRepository(presenter.app.currentCompany.name, RealNetworkImpl())

    suspend fun retrieveLinhas() {
        // Clearing result first means it holds only this call's response.
        result = ""
        presenter.linhas = mutableListOf()

        result = repository.fetchLines()
        val linhas: List<Line>? = if (result == "") null else json.decodeFromString(result)
        presenter.linhas.addAll(linhas!!)
    }

    suspend fun retrieveDias() {
        result = ""
        presenter.dias = mutableListOf()

        result = repository.fetchDays()
        val dias: List<Day>? = if (result == "") null else json.decodeFromString(result)
        presenter.dias.addAll(dias!!)
    }

    suspend fun retrieveHorarios() {
        result = ""
        presenter.horarios.clear()

        // The selected line and day become the two arguments of the schedule fetch.
        val linha = presenter.linha.value
        val tabela = presenter.dia.value

        result = repository.fetchSchedules(linha, tabela)
        val horarios: List<Schedule>? = if (result == "") null else json.decodeFromString(result)
        presenter.horarios.addAll(horarios!!)
    }

    suspend fun retrieveItinerarios() {
        result = ""
        presenter.itinerarios.clear()

        val linha = presenter.linha.value
        val tabela = presenter.dia.value

        result = repository.fetchRoutes(linha, tabela)
        val itinerarios: List<Route>? = if (result == "") null else json.decodeFromString(result)
        presenter.itinerarios.addAll(itinerarios!!)
    }

    /**
     * This method is not suspend, so the page fetch runs on the caller's thread.
     */
    fun retrievePassagens(): List<TicketBase> {
        presenter.tickets.clear()
        try {
            result = site.get(site.url.tickets, encoding = Charsets.ISO_8859_1)
            if (result.isEmpty()) return ArrayList()

            Jsoup.parse(result).select("#tarifas > tbody > tr").forEach {
                val tds = it.select("td")

                // Rows with fewer than four cells are skipped.
                if (tds.size > 3) {
                    val pagto = tds[3].text().trim()
                    // Splitting with a limit of 3 keeps everything after the second space as the
                    // currency, so "a b c d" gives "c d".
                    val moeda = pagto.split(" ", limit = 3)[2]

                    // Each ticket takes cell 0 and cell 2 plus the currency, and cell 3 with the
                    // currency text removed.
                    presenter.tickets.plusAssign(
                        TicketBase(
                            tds[0].text().trim(),
                            "${tds[2].text().trim()} ${moeda}",
                            tds[3].text().replace(moeda, "").trim()
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // Any failure is recorded and gives an empty list, although rows added before the
            // failure stay in presenter.tickets.
            App.invoke().crashlytics.recordException(e)
            return ArrayList()
        }

        // Returns the presenter's own list, not a separate copy.
        return presenter.tickets
    }
}
