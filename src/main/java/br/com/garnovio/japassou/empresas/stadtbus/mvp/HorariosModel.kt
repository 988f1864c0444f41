package br.com.garnovio.japassou.empresas.stadtbus.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BaseModel
import br.com.garnovio.japassou.empresas.stadtbus.models.Site
import br.com.garnovio.japassou.empresas.stadtbus.mvp.data.StadtbusNetworkImpl
import br.com.garnovio.japassou.empresas.stadtbus.mvp.data.StadtbusRepository
import br.com.garnovio.japassou.extensions.elze
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.models.JPResult
import br.com.garnovio.japassou.models.backend.City
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Point
import br.com.garnovio.japassou.models.backend.Route
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.models.backend.Stop
import br.com.garnovio.japassou.models.backend.Track

import java.util.regex.Pattern

import kotlinx.serialization.decodeFromString

import org.jsoup.Jsoup

/**
 * Implementa o Model da arquitetura MVP para a empresa Stadtbus
 *
 * @property presenter referência para o presenter
 */
class HorariosModel(private val presenter: HorariosPresenter = HorariosPresenter()) : BaseModel {

    override var result = ""
    private val site = Site()
    /**
     * The company name is read once, at construction, so a later change of currentCompany does not
     * reach this repository.
     */
    private val repository =
        StadtbusRepository(presenter.app.currentCompany.name, StadtbusNetworkImpl())

    /**
     * Obtém cidades cadastradas no backend
     *
     */
    suspend fun retrieveCidades() {
        // Resposta vazia para não atrapalhar consultas posteriores
        result = ""
        // Cleared before the request so the list never mixes items from an earlier city with the
        // new ones.
        presenter.cidades = mutableListOf()
        result = repository.fetchCities()
        val list =
            if (result.isEmpty()) null
            else json.decodeFromString<List<City>?>(result)
        presenter.cidades.addAll(list.orEmpty())
        // Only cities and lines are sorted by text; schedules, routes, tracks, stops and positions
        // keep the order of the response.
        presenter.cidades.sortBy { it.text }
    }

    /**
     * Obtém linhas de uma cidade a partir do id
     *
     */
    suspend fun retrieveLinhas() {
        // Resposta vazia para não atrapalhar consultas posteriores
        result = ""
        presenter.linhas = mutableListOf()
        val cityID = presenter.cidade.value
        result = repository.fetchLines(cityID)
        val list =
            if (result.isEmpty()) null
            else json.decodeFromString<List<Line>?>(result)
        presenter.linhas.addAll(list.orEmpty())
        presenter.linhas.sortBy { it.text }
    }

    /**
     * Obtém horários de uma linha a partir do id da cidade e linha
     *
     */
    suspend fun retrieveHorarios() {
        // Resposta vazia para não atrapalhar consultas posteriores
        result = ""
        presenter.horarios.apply { clear() }
        val cityID = presenter.cidade.value
        val lineID = presenter.linha.value
        result = repository.fetchSchedules(cityID, lineID)
        val list =
            if (result.isEmpty()) null
            else json.decodeFromString<List<Schedule>?>(result)
        presenter.horarios.addAll(list.orEmpty())
    }

    /**
     * Obtém itinerários de uma linha a partir do id da cidade e linha
     *
     */
    suspend fun retrieveItinerarios() {
        // Resposta vazia para não atrapalhar consultas posteriores
        result = ""
        presenter.itinerarios.apply { clear() }
        val cityID = presenter.cidade.value
        val lineID = presenter.linha.value
        result = repository.fetchRoutes(cityID, lineID)
        val list =
            if (result.isEmpty()) null
            else json.decodeFromString<List<Route>?>(result)
        presenter.itinerarios.addAll(list.orEmpty())
    }

    /**
     * Obtém trilha de rotas do mapa a partir do id da cidade e linha
     *
     * @param lineID id da linha a ser consultada
     */
    suspend fun retrieveTrilhas(lineID: String = "") {
        // Resposta vazia para não atrapalhar consultas posteriores
        result = ""
        presenter.trilhas.apply { clear() }
        val id = lineID.elze(presenter.linha.value)
        val cityID = presenter.cidade.value
        result = repository.fetchTracks(cityID, id)
        val list =
            if (result.isEmpty()) null
            else json.decodeFromString<List<Track>?>(result)
        presenter.trilhas.addAll(list.orEmpty())
    }

    /**
     * Obtém trilha de paradas do mapa a partir do id da cidade e linha
     *
     * @param lineID id da linha a ser consultada
     */
    suspend fun retrieveParadas(lineID: String = "") {
        // Resposta vazia para não atrapalhar consultas posteriores
        result = ""
        presenter.paradas.apply { clear() }
        val id = lineID.elze(presenter.linha.value)
        val cityID = presenter.cidade.value
        result = repository.fetchStops(cityID, id)
        val list =
            if (result.isEmpty()) null
            else json.decodeFromString<List<Stop>?>(result)
        presenter.paradas.addAll(list.orEmpty())
    }

    /**
     * Obtém posições de ônibus na linha selecionada
     *
     */
    suspend fun retrievePositions(
        cityID: String = "",
        lineValue: String = "",
        lineID: String = ""
    ) {
        // Resposta vazia para não atrapalhar consultas posteriores
        result = ""
        presenter.positions.apply { clear() }
        val city = cityID.elze(presenter.cidade.value)
        val value = lineValue.elze(presenter.linha.value)
        // Positions need both the value and the id of the line, each with its own fallback.
        val id = lineID.elze(presenter.linha.id)
        result = repository.fetchPositions(city, value, id)
        val list =
            if (result.isEmpty()) null
            else json.decodeFromString<List<Point>?>(result)
        presenter.positions.addAll(list.orEmpty())
    }

    /**
     * Captura o número de telefone do Whatsapp da Stadtbus direto do HTML da página web
     *
     * @return JPResult com resultado da operação
     */
    fun retrievePhone(): JPResult {
        result = ""
        // Cleared first so an exception, an empty page or a failed match never leaves an earlier
        // number in place.
        presenter.apply { phone = "" }
        // Realiza a consulta
        try {
            // The page is decoded as ISO-8859-1 rather than UTF-8.
            result = site.get(site.url.main, Charsets.ISO_8859_1)
            if (result.isEmpty()) {
                return JPResult(4, "[NO_RESPONSE] Sem resposta do website")
            }
            // Aplica o filtro
            val href = Jsoup.parse(result).select("a[href*='whatsapp']").attr("href")
            // Case-insensitive and needs exactly 13 digits after "phone=". Because find() has no
            // word boundary, a longer run of digits still matches its first 13. Example:
            // "...?phone=1234567890123&text=oi" yields group "phone=1234567890123", and the split
            // keeps "1234567890123".
            val pattern = Pattern.compile("(?i)phone=\\d{13}")
            val matcher = pattern.matcher(href)
            if (matcher.find()) {
                val numero = matcher.group()
                presenter.phone = numero.split("=")[1]
            }
        } catch (e: Exception) {
            // Any failure is only recorded and reported as code 3; it is not rethrown.
            App.invoke().crashlytics.recordException(e)
            return JPResult(3, "[EXCEPTION] Problemas ao obter telefone do Whatsapp")
        }
        // Also returned when no number was found, so callers must check presenter.phone for an
        // empty value.
        return JPResult(-1)
    }
}
