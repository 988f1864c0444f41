/*
 * Loads bus lines, schedules and routes for the current company through a repository, decoding
 * each JSON reply into a list held by the presenter, and builds fare tickets by scraping an HTML
 * page with Jsoup. Each retrieve method first empties `result` and its presenter list, then stores
 * the raw reply in `result` before decoding, so `result` always holds the latest payload or "" if
 * the fetch failed. Schedules and routes are requested for `presenter.linha.value`, so a line must
 * be selected before those calls. Fare scraping is not suspending and catches every exception,
 * while the JSON loaders let failures reach their caller.
 */
package br.com.garnovio.japassou.empresas.feitoria.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BaseModel
import br.com.garnovio.japassou.empresas.feitoria.models.Site
import br.com.garnovio.japassou.empresas.feitoria.mvp.data.FeitoriaNetworkImpl
import br.com.garnovio.japassou.empresas.feitoria.mvp.data.FeitoriaRepository
import br.com.garnovio.japassou.empresas.traversal.models.TicketBase
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Route
import br.com.garnovio.japassou.models.backend.Schedule
import kotlin.text.Charsets
import kotlinx.serialization.decodeFromString
import org.jsoup.Jsoup

/**
 * When no presenter is passed, a fresh one is created here, and all fetched lists end up in that
 * instance.
 */
class HorariosModel(private val presenter: HorariosPresenter = HorariosPresenter()) : BaseModel {

    private val site = Site()
    /**
     * The company name is read once at construction, so a later company switch is not seen by this
     * model's repository.
     */
    private val repository = FeitoriaRepository(
        presenter.app.currentCompany.name,
        FeitoriaNetworkImpl()
    )
    override var result: String = ""

    // An empty response decodes to null
    private inline fun <reified T> String.fromJson(): T? =
        if (this == "") null else json.decodeFromString<T>(this)

    suspend fun retrieveLinhas() {
        result = ""
        // Lines get a new list instead of a clear, so any reference taken to the old list keeps
        // its old contents.
        presenter.linhas = mutableListOf()
        result = repository.fetchLines()
        // An empty reply decodes to null, and `!!` then throws; that exception, like a decode
        // error, propagates out of this suspend call.
        presenter.linhas.addAll(result.fromJson<List<Line>?>()!!)
    }

    suspend fun retrieveHorarios() {
        result = ""
        presenter.horarios.clear()
        // Requests the schedules of the line currently chosen in the presenter.
        result = repository.fetchSchedules(presenter.linha.value)
        presenter.horarios.addAll(result.fromJson<List<Schedule>?>()!!)
    }

    suspend fun retrieveItinerarios() {
        result = ""
        presenter.itinerarios.clear()
        result = repository.fetchRoutes(presenter.linha.value)
        presenter.itinerarios.addAll(result.fromJson<List<Route>?>()!!)
    }

    /**
     * Returns the presenter's own ticket list on success, so later changes to `presenter.tickets`
     * show through the returned list; on an empty page or an error it returns a new empty list.
     */
    fun retrievePassagens(): List<TicketBase> {
        result = ""
        presenter.tickets.clear()
        try {
            result = site.get(
                "http://www.feitoria.com.br/tarifas.asp",
                Charsets.ISO_8859_1
            )
            // An empty page leaves `presenter.tickets` cleared and yields no tickets.
            if (result.isEmpty()) return arrayListOf()

            val doc = Jsoup.parse(result)

            // Each fare row gives three cells: cell 1 as value, cell 2 as type, cell 3 as
            // description. `text()` yields "" when a selector matches nothing, so a changed page
            // layout gives tickets with blank parts instead of an exception.
            val valor1 =
                doc.select("body > table > tbody > tr > td:nth-child(2) > table > tbody > tr:nth-child(3) > td > div > table > tbody > tr:nth-child(1) > td > table > tbody > tr:nth-child(3) > td > table > tbody > tr:nth-child(4) > td > table > tbody > tr:nth-child(3) > td:nth-child(1)").text()
            // A type cell such as "X - Comum" becomes "X", and with value "V" and description "D"
            // the ticket reads "X (V)" priced "R$D".
            val tipo1 =
                doc.select("body > table > tbody > tr > td:nth-child(2) > table > tbody > tr:nth-child(3) > td > div > table > tbody > tr:nth-child(1) > td > table > tbody > tr:nth-child(3) > td > table > tbody > tr:nth-child(4) > td > table > tbody > tr:nth-child(3) > td:nth-child(2)").text()
                    .replace(" - Comum", "")
            val descricao1 =
                doc.select("body > table > tbody > tr > td:nth-child(2) > table > tbody > tr:nth-child(3) > td > div > table > tbody > tr:nth-child(1) > td > table > tbody > tr:nth-child(3) > td > table > tbody > tr:nth-child(4) > td > table > tbody > tr:nth-child(3) > td:nth-child(3)").text()
            presenter.tickets.add(TicketBase("Comum", "$tipo1 ($valor1)", "R$$descricao1"))

            // Row 7 of the inner table is the second common fare.
            val valor2 =
                doc.select("body > table > tbody > tr > td:nth-child(2) > table > tbody > tr:nth-child(3) > td > div > table > tbody > tr:nth-child(1) > td > table > tbody > tr:nth-child(3) > td > table > tbody > tr:nth-child(4) > td > table > tbody > tr:nth-child(7) > td:nth-child(1)").text()
            val tipo2 =
                doc.select("body > table > tbody > tr > td:nth-child(2) > table > tbody > tr:nth-child(3) > td > div > table > tbody > tr:nth-child(1) > td > table > tbody > tr:nth-child(3) > td > table > tbody > tr:nth-child(4) > td > table > tbody > tr:nth-child(7) > td:nth-child(2)").text()
                    .replace(" - Comum", "")
            val descricao2 =
                doc.select("body > table > tbody > tr > td:nth-child(2) > table > tbody > tr:nth-child(3) > td > div > table > tbody > tr:nth-child(1) > td > table > tbody > tr:nth-child(3) > td > table > tbody > tr:nth-child(4) > td > table > tbody > tr:nth-child(7) > td:nth-child(3)").text()
            presenter.tickets.add(TicketBase("Comum", "$tipo2 ($valor2)", "R$$descricao2"))

            val valor3 =
                doc.select("body > table > tbody > tr > td:nth-child(2) > table > tbody > tr:nth-child(3) > td > div > table > tbody > tr:nth-child(1) > td > table > tbody > tr:nth-child(3) > td > table > tbody > tr:nth-child(4) > td > table > tbody > tr:nth-child(9) > td:nth-child(1)").text()
            val tipo3 =
                doc.select("body > table > tbody > tr > td:nth-child(2) > table > tbody > tr:nth-child(3) > td > div > table > tbody > tr:nth-child(1) > td > table > tbody > tr:nth-child(3) > td > table > tbody > tr:nth-child(4) > td > table > tbody > tr:nth-child(9) > td:nth-child(2)").text()
                    .replace(" - Comum", "")
            val descricao3 =
                doc.select("body > table > tbody > tr > td:nth-child(2) > table > tbody > tr:nth-child(3) > td > div > table > tbody > tr:nth-child(1) > td > table > tbody > tr:nth-child(3) > td > table > tbody > tr:nth-child(4) > td > table > tbody > tr:nth-child(9) > td:nth-child(3)").text()
            presenter.tickets.add(TicketBase("Comum", "$tipo3 ($valor3)", "R$$descricao3"))

            // Row 5 is read after rows 3, 7 and 9, so the executive fare comes fourth in the list
            // even though it sits higher on the page.
            val valor4 =
                doc.select("body > table > tbody > tr > td:nth-child(2) > table > tbody > tr:nth-child(3) > td > div > table > tbody > tr:nth-child(1) > td > table > tbody > tr:nth-child(3) > td > table > tbody > tr:nth-child(4) > td > table > tbody > tr:nth-child(5) > td:nth-child(1)").text()
            val tipo4 =
                doc.select("body > table > tbody > tr > td:nth-child(2) > table > tbody > tr:nth-child(3) > td > div > table > tbody > tr:nth-child(1) > td > table > tbody > tr:nth-child(3) > td > table > tbody > tr:nth-child(4) > td > table > tbody > tr:nth-child(5) > td:nth-child(2)").text()
                    .replace(" - Executivo", "")
            val descricao4 =
                doc.select("body > table > tbody > tr > td:nth-child(2) > table > tbody > tr:nth-child(3) > td > div > table > tbody > tr:nth-child(1) > td > table > tbody > tr:nth-child(3) > td > table > tbody > tr:nth-child(4) > td > table > tbody > tr:nth-child(5) > td:nth-child(3)").text()
            presenter.tickets.add(TicketBase("Executivo", "$tipo4 ($valor4)", "R$$descricao4"))

            // Integração Trensurb
            val valor5 =
                doc.select("body > table > tbody > tr > td:nth-child(2) > table > tbody > tr:nth-child(3) > td > div > table > tbody > tr:nth-child(1) > td > table > tbody > tr:nth-child(3) > td > table > tbody > tr:nth-child(4) > td > table > tbody > tr:nth-child(11) > td:nth-child(2)").text()
            // Only the second cell of row 11 is read, and it becomes the price; name and type are
            // fixed text.
            presenter.tickets.add(TicketBase("Integração", "Trensurb - Canoas", "R$$valor5"))

            return presenter.tickets
        } catch (e: Exception) {
            // Any failure is recorded, and tickets added before it stay in `presenter.tickets`
            // while the caller gets an empty list.
            App().crashlytics.recordException(e)
            return arrayListOf()
        }
    }
}
