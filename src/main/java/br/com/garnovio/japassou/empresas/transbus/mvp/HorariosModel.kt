/*
 * Loads transit data for the current company through a MobilibusRepository into the presenter's
 * lists, and scrapes a WhatsApp phone number from a site page. Each suspend method resets result,
 * empties its target list, fetches a JSON string, decodes it into backend models and appends them,
 * so the raw response stays in result afterwards. Schedules and routes always read
 * presenter.linha.via, and the other lookups use presenter.linha, so a line should be selected
 * first.
 */
package br.com.garnovio.japassou.empresas.transbus.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BaseModel
import br.com.garnovio.japassou.empresas.mobilibus.mvp.data.MobilibusNetworkImpl
import br.com.garnovio.japassou.empresas.mobilibus.mvp.data.MobilibusRepository
import br.com.garnovio.japassou.empresas.transbus.models.Site
import br.com.garnovio.japassou.extensions.elze
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.models.JPResult
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Point
import br.com.garnovio.japassou.models.backend.Route
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.models.backend.Stop
import br.com.garnovio.japassou.models.backend.Track

import kotlin.text.Charsets

import kotlinx.serialization.decodeFromString

import org.jsoup.Jsoup

import java.util.regex.Pattern

class HorariosModel(private val presenter: HorariosPresenter = HorariosPresenter()) : BaseModel {

    override var result = ""
    private val site = Site()
    /**
     * The repository is keyed by the current company's name, read once when the model is built.
     */
    private val repository = MobilibusRepository(presenter.app.currentCompany.name, MobilibusNetworkImpl())

    suspend fun retrieveLinhas() {
        result = ""
        presenter.linhas = mutableListOf()
        result = repository.fetchLines()
        // An empty response becomes null, which orEmpty turns into no additions instead of
        // decoding empty text.
        val lines = if (result != "") json.decodeFromString<List<Line>>(result) else null
        presenter.linhas.addAll(lines.orEmpty())
        with(presenter.linhas) {
            if(this.size > 1)
                // Lines are ordered by their text field, in place on the presenter's list.
                sortBy { Line -> Line.text }
        }
    }

    suspend fun retrieveHorarios() {
        result = ""
        presenter.horarios.clear()
        val via = presenter.linha.via
        result = repository.fetchSchedules(via)
        val schedules = if (result != "") json.decodeFromString<List<Schedule>>(result) else null
        presenter.horarios.addAll(schedules.orEmpty())
    }

    suspend fun retrieveItinerarios() {
        result = ""
        presenter.itinerarios.clear()
        val via = presenter.linha.via
        result = repository.fetchRoutes(via)
        val routes = if (result != "") json.decodeFromString<List<Route>>(result) else null
        presenter.itinerarios.addAll(routes.orEmpty())
    }

    suspend fun retrieveTrilhas(lineID: String = "") {
        result = ""
        presenter.trilhas.clear()
        val lineValue = lineID elze presenter.linha.value
        result = repository.fetchTracks(lineValue)
        val tracks = if (result != "") json.decodeFromString<List<Track>>(result) else null
        presenter.trilhas.addAll(tracks.orEmpty())
    }

    suspend fun retrieveParadas(lineID: String = "") {
        result = ""
        presenter.paradas.clear()
        val lineValue = lineID elze presenter.linha.value
        result = repository.fetchStops(lineValue)
        val stops = if (result != "") json.decodeFromString<List<Stop>>(result) else null
        presenter.paradas.addAll(stops.orEmpty())
    }

    suspend fun retrievePositions(lineValue: String = "", lineID: String = "") {
        result = ""
        presenter.positions.clear()
        val lineValue1 = lineValue elze presenter.linha.value
        val lineID1 = lineID elze presenter.linha.id
        result = repository.fetchPositions(lineValue1, lineID1)
        val positions = if (result != "") json.decodeFromString<List<Point>>(result) else null
        presenter.positions.addAll(positions.orEmpty())
    }

    /**
     * Blocking call that returns code 4 for an empty page, 3 for any exception and -1 otherwise. A
     * -1 result can still leave phone empty when no number is found.
     */
    fun retrievePhone(): JPResult {
        result = ""
        presenter.phone = ""

        try {
            result = site.get(site.url.main, Charsets.ISO_8859_1)

            if (result == "")
                return JPResult(4, "[NO_RESPONSE] Sem resposta do website")

            // Jsoup's attr returns the href of the first matching anchor that has one, or an empty
            // string when none match.
            val whatsAppLink = Jsoup.parse(result).select("a[href*='whatsapp']")
            val whatsApp = whatsAppLink.attr("href")
            val pattern =
                Pattern.compile("(?i)phone=\\d{13}")
            val regex = pattern.matcher(whatsApp)

            //Regex para encontrar o telefone no link do WhatsApp do site
            if (regex.find()) {
                // Splitting on "=" gives ["phone", "1234567890123"], so index 1 holds the digits.
                val phone = regex.group().split("=")
                presenter.phone = phone[1]
            }

        } catch (e: Exception) {
            // The exception is reported to crash reporting before the error result is returned.
            App().crashlytics.recordException(e)
            return JPResult(
                3,
                "[EXCEPTION] Problemas ao obter telefone do Whatsapp"
            )
        }

        return JPResult(-1)
    }
}
