/*
 * Loads transit data and company details for the presenter: lines, schedules, routes, tracks,
 * stops and vehicle positions through the repository, plus a WhatsApp phone number and a fare
 * scraped from the company website. Each retrieve method first resets result, clears the matching
 * presenter state, stores the raw response in result and then fills that state, decoding JSON
 * lists for the repository calls and parsing HTML with Jsoup for the website calls. The schedule,
 * route, track, stop and position calls fall back to the presenter's selected line when no line
 * argument is given.
 */
package br.com.garnovio.japassou.empresas.visate.mvp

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

class HorariosModel(
    private val presenter: HorariosPresenter = HorariosPresenter()
) : BaseModel {
    /**
     * Holds the raw text of the latest fetch and is reset to "" at the start of every call.
     */
    override var result: String = ""
    private val site = Site()
    private val repository =
        MobilibusRepository(presenter.app.currentCompany.name, MobilibusNetworkImpl())

    suspend fun retrieveLinhas() {
        result = ""
        // A new list replaces the old one instead of being cleared, so any reference held
        // elsewhere to the previous list keeps the earlier lines.
        presenter.linhas = mutableListOf()
        result = repository.fetchLines()
        // An empty response decodes to null
        val list: List<Line>? =
            if (result == "") null else json.decodeFromString<List<Line>?>(result)
        presenter.linhas.addAll(list!!)
    }

    suspend fun retrieveHorarios() {
        result = ""
        presenter.horarios.clear()
        result = repository.fetchSchedules(presenter.linha.value)
        val list: List<Schedule>? =
            if (result == "") null else json.decodeFromString<List<Schedule>?>(result)
        presenter.horarios.addAll(list!!)
    }

    suspend fun retrieveItinerarios() {
        result = ""
        presenter.itinerarios.clear()
        result = repository.fetchRoutes(presenter.linha.value)
        val list: List<Route>? =
            if (result == "") null else json.decodeFromString<List<Route>?>(result)
        presenter.itinerarios.addAll(list!!)
    }

    suspend fun retrieveTrilhas(lineID: String = "") {
        result = ""
        presenter.trilhas.clear()
        result = repository.fetchTracks(lineID.elze(presenter.linha.value))
        val list: List<Track>? =
            if (result == "") null else json.decodeFromString<List<Track>?>(result)
        presenter.trilhas.addAll(list!!)
    }

    suspend fun retrieveParadas(lineID: String = "") {
        result = ""
        presenter.paradas.clear()
        result = repository.fetchStops(lineID.elze(presenter.linha.value))
        val list: List<Stop>? =
            if (result == "") null else json.decodeFromString<List<Stop>?>(result)
        presenter.paradas.addAll(list!!)
    }

    suspend fun retrievePositions(lineValue: String = "", lineID: String = "") {
        result = ""
        presenter.positions.clear()
        // Both the line value and the line id are sent, each taken from the presenter's selected
        // line when its argument is empty.
        result = repository.fetchPositions(
            lineValue.elze(presenter.linha.value),
            lineID.elze(presenter.linha.id)
        )
        val list: List<Point>? =
            if (result == "") null else json.decodeFromString<List<Point>?>(result)
        presenter.positions.addAll(list!!)
    }

    fun retrievePhone(): JPResult {
        result = ""
        presenter.phone = ""
        try {
            // The page is decoded as ISO-8859-1 rather than the default charset.
            result = site.get(site.url.main, Charsets.ISO_8859_1)
            if (result == "")
                return JPResult(4, "[NO_RESPONSE] Sem resposta do website")
            // Jsoup's attr returns the href of the first link whose href contains "whatsapp", or
            // "" when none exists, in which case the pattern finds nothing and the phone stays "".
            val attr = Jsoup.parse(result).select("a[href*='whatsapp']").attr("href")
            // The pattern is case-insensitive and takes "phone=" plus the first 13 digits, so
            // "phone=1234567890123" gives group "phone=1234567890123", and splitting at "=" leaves
            // "1234567890123".
            val matcher = Pattern.compile(
                "(?i)phone=\\d{13}"
            ).matcher(attr)
            if (matcher.find())
                presenter.phone = matcher.group().split("=")[1]
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            return JPResult(3, "[EXCEPTION] Problemas ao obter telefone do Whatsapp")
        }
        // Code -1 marks success, even when no number was found; 4 means an empty page and 3 means
        // an exception.
        return JPResult(-1)
    }

    fun retrievePassagens(): List<TicketBase> {
        result = ""
        presenter.tickets.clear()
        try {
            result = site.get(site.url.ticketsValue)
            // An empty page returns a fresh empty list rather than the presenter's cleared one.
            if (result == "") return ArrayList()
            val text = Jsoup.parse(result).select("#tarifa > span").text()
            presenter.tickets.add(
                TicketBase(
                    "TARIFA URBANA",
                    "",
                    if (text.isNullOrEmpty()) "-" else text.tuc()
                )
            )
        } catch (e: Exception) {
            // The exception is recorded and the method still returns the presenter's list, which
            // stays empty if the failure came before the add.
            App.invoke().crashlytics.recordException(e)
        }
        return presenter.tickets
    }
}
