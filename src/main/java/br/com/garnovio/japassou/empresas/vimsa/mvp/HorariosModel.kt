/*
 * Fetches transit data and site details and stores them on the presenter. The suspend retrieve
 * methods share one pattern: reset result, empty the matching presenter list, put the raw JSON
 * from the Mobilibus repository into result, then decode it into that list. The lists are lines,
 * schedules, routes, tracks, stops and positions. An empty response throws IllegalStateException
 * from checkNotNull, which leaves the list empty. Two blocking methods parse the company website
 * with Jsoup instead, one for the WhatsApp phone and one for the urban fare.
 */
package br.com.garnovio.japassou.empresas.vimsa.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BaseModel
import br.com.garnovio.japassou.empresas.mobilibus.mvp.data.MobilibusNetworkImpl
import br.com.garnovio.japassou.empresas.mobilibus.mvp.data.MobilibusRepository
import br.com.garnovio.japassou.empresas.transbus.models.Site
import br.com.garnovio.japassou.empresas.traversal.models.TicketBase
import br.com.garnovio.japassou.extensions.elze
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.JPResult
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Point
import br.com.garnovio.japassou.models.backend.Route
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.models.backend.Stop
import br.com.garnovio.japassou.models.backend.Track
import kotlinx.serialization.decodeFromString
import org.jsoup.Jsoup
import java.util.regex.Pattern

/**
 * The repository is built once, at construction, from presenter.app.currentCompany.name, so the
 * company must already be set when this model is created.
 */
class HorariosModel(private val presenter: HorariosPresenter = HorariosPresenter()): BaseModel {

    private val site = Site()

    private val repository = MobilibusRepository(
        presenter.app.currentCompany.name, MobilibusNetworkImpl()
    )

    /**
     * Holds the raw text of the most recent request. Each method resets it first, so a fetch that
     * throws leaves it empty.
     */
    override var result = ""

    suspend fun retrieveLinhas() {
        result = ""
        // This assigns a new list instead of clearing the old one, so code still holding the
        // previous list keeps the old lines.
        presenter.linhas = mutableListOf()
        result = repository.fetchLines()
        // An empty response becomes null here, and checkNotNull then throws after the list has
        // already been emptied.
        presenter.linhas.addAll( checkNotNull(
            if(result == "") null else json.decodeFromString<List<Line>>(result)
        ))
        // The lines are sorted alphabetically by text.
        if(presenter.linhas.size > 1)
            presenter.linhas.sortBy { it.text }
    }
    suspend fun retrieveHorarios() {
        result = ""
        presenter.horarios.clear()
        // The schedules use the currently selected line, so presenter.linha must be set before
        // this call.
        result = repository.fetchSchedules(presenter.linha.value)
        presenter.horarios.addAll( checkNotNull(
            if(result == "") null else json.decodeFromString<List<Schedule>>(result)
        ))
    }
    suspend fun retrieveItinerarios() {
        result = ""
        presenter.itinerarios.clear()
        result = repository.fetchRoutes(presenter.linha.value)
        presenter.itinerarios.addAll( checkNotNull(
            if(result == "") null else json.decodeFromString<List<Route>>(result)
        ))
    }
    suspend fun retrieveTrilhas(lineID: String = "")  {

        result = ""
        presenter.trilhas.clear()
        val paramId = elze(lineID, presenter.linha.value)

        result = repository.fetchTracks(paramId)

        presenter.trilhas.addAll( checkNotNull(
            if(result == "") null else json.decodeFromString<List<Track>>(result)
        ))
    }
    suspend fun retrieveParadas(lineID: String = "")  {

        result = ""
        presenter.paradas.clear()
        val paramId = elze(lineID, presenter.linha.value)

        result = repository.fetchStops(paramId)

        presenter.paradas.addAll( checkNotNull(
            if(result == "") null else json.decodeFromString<List<Stop>>(result)
        ))
    }
    suspend fun retrievePositions(lineValue: String = "", lineID: String = "") {

        result = ""
        presenter.positions.clear()
        val paramValue = elze(lineValue, presenter.linha.value)
        // Positions need two values, the line's value and its id, and each is resolved separately.
        val paramId = elze(lineID, presenter.linha.id)

        result = repository.fetchPositions(paramValue, paramId)

        presenter.positions.addAll( checkNotNull(
            if(result == "") null else json.decodeFromString<List<Point>>(result)
        ))
    }

    /**
     * The result codes are 4 for no response and 3 for an exception. Code -1 is also returned when
     * no phone number matches, and presenter.phone then stays empty.
     */
    fun retrievePhone(): JPResult {

        result = ""
        presenter.phone = ""

        try {
            result = site.get(site.url.main, Charsets.ISO_8859_1)
            if(result == "") return JPResult(
                4,
                "[NO_RESPONSE] Sem resposta do website"
            )

            // The href comes from the first link whose href contains whatsapp. If there is no such
            // link it is empty and the matcher finds nothing.
            val whatsapp = Jsoup
                .parse(result)
                .select("a[href*='whatsapp']")
                .attr("href")

            // Matches "phone=" in any case followed by 13 digits. The pattern has no boundary, so
            // a longer number still yields only its first 13 digits. Splitting on "=" keeps only
            // those digits.
            val pattern = Pattern.compile("(?i)phone=\\d{13}")
            val matcher = pattern.matcher(whatsapp)
            if (matcher.find()){
                val phone = matcher.group()
                presenter.phone = phone.split("=")[1]
            }
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            return JPResult(
                3,
                "[EXCEPTION] Problemas ao obter telefone do Whatsapp"
            )
        }
        return JPResult(-1)
    }

    /**
     * On success this returns presenter.tickets itself. On an empty page it returns a new empty
     * list.
     */
    fun retrievePassagens(): MutableList<TicketBase> {

        result = ""
        presenter.tickets.clear()

        try {
            // Site TransBus
            result = site.get(site.url.ticketsValue)
            if(result == "") return arrayListOf()

            // Takes the text of every span directly under #tarifa, joined into one string.
            val trans = Jsoup.parse(result)
                .select("#tarifa > span")
                .text()

            presenter.tickets.add(
                TicketBase(
                    "TARIFA URBANA",
                    "",
                    trans.takeIf { it.isNotEmpty() }?.tuc() ?: "-"
                )
            )
        } catch (e: Exception) {
            // The exception is recorded and not rethrown, so the caller gets whatever tickets were
            // added before the failure.
            App.invoke().crashlytics.recordException(e)
        }

        return presenter.tickets
    }

}
