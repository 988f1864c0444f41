/*
 * Loads the dropdown data, timetables, routes, vehicles and positions for a transit schedule
 * screen, and writes each result into lists on the presenter. Most loaders follow one pattern:
 * read the presenter's current selections, ask the repository for a JSON string, keep it in
 * result, then decode it into the matching presenter list. The selections form a cascade (tipo,
 * origem, destino, dia, servico, linha), so each loader needs the earlier selections already set.
 * Vehicle position, bus stops and the support phone come from the website wrapper instead of the
 * repository and report their outcome as a JPResult. snapToRoad sends coordinates to the Google
 * Roads API.
 */
package br.com.garnovio.japassou.empresas.sogil.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BaseModel
import br.com.garnovio.japassou.data.network.requests.CarRequest
import br.com.garnovio.japassou.empresas.sogil.models.Parada
import br.com.garnovio.japassou.empresas.sogil.models.Posicao
import br.com.garnovio.japassou.empresas.sogil.models.Site
import br.com.garnovio.japassou.empresas.sogil.mvp.data.SogilNetworkImpl
import br.com.garnovio.japassou.empresas.sogil.mvp.data.SogilRepository
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.openUrl
import br.com.garnovio.japassou.models.JPResult
import br.com.garnovio.japassou.models.Snap
import br.com.garnovio.japassou.models.backend.Base
import br.com.garnovio.japassou.models.backend.Car
import br.com.garnovio.japassou.models.backend.City
import br.com.garnovio.japassou.models.backend.Day
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Point
import br.com.garnovio.japassou.models.backend.Route
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.models.backend.Service
import br.com.garnovio.japassou.models.backend.Ticket
import br.com.garnovio.japassou.models.backend.Track
import br.com.garnovio.japassou.models.backend.Trip
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import khronos.Dates
import khronos.minutes
import khronos.plus
import kotlinx.serialization.decodeFromString
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import pyxis.uzuki.live.richutilskt.utils.asDateString
import java.util.regex.Pattern

/**
 * Holds no screen state of its own: it reads the user's selections from the presenter and fills
 * the presenter's lists. If no presenter is passed, a new HorariosPresenter is created.
 */
class HorariosModel(private val presenter: HorariosPresenter = HorariosPresenter()) : BaseModel {
    /**
     * Raw text of the most recent repository or website response. Each loader resets it first.
     */
    override var result = ""

    private val site : Site = Site()

    /**
     * Built once, using the company name current at construction time. A later change of company
     * on the presenter's app does not reach this repository.
     */
    private val repository = SogilRepository(presenter.app.currentCompany.name, SogilNetworkImpl())

    suspend fun retrieveTipos() {
        result = ""
        // A new list is assigned rather than cleared, so any code still holding the old list keeps
        // its old contents.
        presenter.tipos = mutableListOf()
        result = repository.fetchTypes()
        result.let {
            val list: List<Base>? = if (it == "") null else json.decodeFromString(it)
            presenter.tipos.addAll(list!!)
        }
    }

    suspend fun retrieveOrigens() {
        result = ""
        presenter.origens = mutableListOf()
        val type = presenter.tipo.value
        // Origins depend only on the chosen type, so retrieveTipos must have run and a type must
        // be selected.
        result = repository.fetchSources(type)
        result.let {
            val list: List<City>? = if (it == "") null else json.decodeFromString(it)
            presenter.origens.addAll(list!!)
        }
    }

    suspend fun retrieveDestinos() {
        result = ""
        presenter.destinos = mutableListOf()

        val type = presenter.tipo.value
        val source = presenter.origem.value
        // Uses both the type and the origin selections, so a destination list is only meaningful
        // after the origin is chosen.
        result = repository.fetchDestinations(type, source)
        result.let {
            val list: List<City>? = if (it == "") null else json.decodeFromString(it)
            presenter.destinos.addAll(list!!)
        }
    }

    suspend fun retrieveDias() {
        result = ""
        presenter.dias = mutableListOf()

        val type = presenter.tipo.value
        val source = presenter.origem.value
        val destination = presenter.destino.value
        result = repository.fetchDays(type, source, destination)
        result.let {
            val list: List<Day>? = if (it == "") null else json.decodeFromString(it)
            presenter.dias.addAll(list!!)
        }
    }

    suspend fun retrieveServicos() {
        result = ""
        presenter.servicos = mutableListOf()

        val type = presenter.tipo.value
        val source = presenter.origem.value
        val destination = presenter.destino.value
        val day = presenter.dia.value
        // The service list is filtered by all four earlier selections, down to the chosen day.
        result = repository.fetchServices(type, source, destination, day)
        result.let {
            val list: List<Service>? = if (it == "") null else json.decodeFromString(it)
            presenter.servicos.addAll(list!!)
        }
    }

    suspend fun retrieveLinhas() {
        result = ""
        presenter.linhas = mutableListOf()

        val type = presenter.tipo.value
        val source = presenter.origem.value
        val destination = presenter.destino.value
        val day = presenter.dia.value
        val service = presenter.servico.value
        // Lines need the full chain up to the service. An outdated earlier selection silently
        // yields lines for the wrong combination.
        result = repository.fetchLines(type, source, destination, day, service)
        result.let {
            val list: List<Line>? = if (it == "") null else json.decodeFromString(it)
            presenter.linhas.addAll(list!!)
        }
    }

    suspend fun retrieveHorarios() {
        result = ""
        // Unlike the earlier loaders, this clears the presenter's existing list in place, so views
        // bound to that list object see it emptied and refilled.
        presenter.horarios.clear()

        val type = presenter.tipo.value
        val source = presenter.origem.value
        val destination = presenter.destino.value
        val day = presenter.dia.value
        val service = presenter.servico.value
        val line = presenter.linha.value
        result = repository.fetchSchedules(type, source, destination, day, service, line)
        result.let {
            val list: List<Schedule>? = if (it == "") null else json.decodeFromString(it)
            presenter.horarios.addAll(list!!)
        }
    }

    suspend fun retrieveItinerarios() {
        result = ""
        presenter.itinerarios.clear()

        val type = presenter.tipo.value
        val source = presenter.origem.value
        val destination = presenter.destino.value
        val day = presenter.dia.value
        val service = presenter.servico.value
        val line = presenter.linha.value
        // Takes exactly the same six selections as retrieveHorarios, so routes and schedules
        // always describe the same line.
        result = repository.fetchRoutes(type, source, destination, day, service, line)
        result.let {
            val list: List<Route>? = if (it == "") null else json.decodeFromString(it)
            presenter.itinerarios.addAll(list!!)
        }
    }

    suspend fun retrieveTrilhas(variantID: String) {
        result = ""
        presenter.trilhas.clear()

        // Tracks are looked up only by the variant id passed in, not by the presenter's
        // selections.
        result = repository.fetchTracks(variantID)
        result.let {
            val list: List<Track>? = if (it == "") null else json.decodeFromString(it)
            presenter.trilhas.addAll(list!!)
        }
    }

    suspend fun retrievePositions(carID: String = "") {
        result = ""
        presenter.positions.clear()

        result = repository.fetchPositions(carID)
        result.let {
            val list: List<Point>? = if (it == "") null else json.decodeFromString(it)
            presenter.positions.addAll(list!!)
        }
    }

    /**
     * Snaps the points in list onto roads and returns the snapped points in request order. On
     * success the caller's list is emptied. On any exception it is left intact, the error is
     * recorded, and an empty list is returned.
     */
    suspend fun snapToRoad(list: MutableList<LatLng>): List<LatLng> {
        return try {
            // Points are sent to the snap service in chunks of 100
            val listChunked = list.chunked(100) { it.toMutableList() }.toMutableList()
            val listPoints = mutableListOf<LatLng>()
            var listRequestURL = listOf<String>()
            var newListSnapped = listOf<Snap>()

            for (i in 0 until listChunked.size) {

                // Each point becomes "lat,lng". The points are later joined with "|" into the path
                // parameter.
                for (z in 0 until listChunked[i].size) listRequestURL =
                    listRequestURL + "${listChunked[i][z].latitude},${listChunked[i][z].longitude}"

                // One blocking request per chunk. For example, 250 points give chunks of 100, 100
                // and 50, so three requests. interpolate=true lets the service return more points
                // than were sent.
                val result = "https://roads.googleapis.com/v1/snapToRoads?path=${
                    listRequestURL.joinToString(separator = "|")
                }&interpolate=true&key=${presenter.key}".openUrl()

                // Each chunk's response is parsed with Gson and appended, so the order of the
                // responses follows the order of the chunks.
                newListSnapped =
                    newListSnapped + Gson().fromJson<Snap>(result, object : TypeToken<Snap>() {}.type)!!

                // Reset so the next chunk's request carries only its own points.
                listRequestURL = listOf()
            }

            // Flattens the snappedPoints of every response into one list. A point without a
            // location throws, which leads to the catch branch.
            newListSnapped.forEach {
                it.snappedPoints?.forEach { points ->
                    listPoints.add(
                        LatLng(
                            points?.location?.latitude!!, points?.location?.longitude!!
                        )
                    )
                }
            }

            // Clears the input only after every chunk succeeded.
            list.clear()
            listPoints
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            mutableListOf()
        }
    }

    suspend fun retrievePassagens() {
        result = ""
        presenter.passagens.clear()

        result = repository.fetchTickets()
        result.let {
            val list: List<Ticket>? = if (it == "") null else json.decodeFromString(it)
            presenter.passagens.addAll(list!!)
        }
    }

    fun retrieveJourney(placa: String): String {
        // The request body is the site's env text with the plate substituted in, posted as
        // text/xml.
        val mediaType = "text/xml".toMediaTypeOrNull()

        try {
            val body = site.url.env.format(placa).toRequestBody(mediaType)
            val result = site.post(site.url.wisJO, body)

            return result.ifEmpty { "" }
        } catch (e: Exception) {
            // Errors are recorded and the method falls through to return an empty string, the same
            // as an empty response.
            App.invoke().crashlytics.recordException(e)
        }

        return ""
    }

    suspend fun retrieveStaticLines() {
        result = ""
        presenter.staticlines.clear()

        result = repository.fetchStaticlines()
        result.let {
            val list: List<Base>? = if (it == "") null else json.decodeFromString(it)
            presenter.staticlines.addAll(list!!)
        }
    }

    suspend fun retrieveCars() {
        result = ""
        presenter.cars.clear()

        result = repository.fetchCars()
        result.let {
            val list: List<Car>? = if (it == "") null else json.decodeFromString(it)
            presenter.cars.addAll(list!!)
        }
    }

    suspend fun retrieveTrips() {
        result = ""
        presenter.trips.clear()

        // Sends the current presenter.cars, so retrieveCars should have filled that list first.
        val cars = CarRequest(presenter.cars)

        result = repository.fetchTrips(cars)
        result.let {
            val list: List<Trip>? = if (it == "") null else json.decodeFromString(it)
            presenter.trips.addAll(list!!)
        }
    }

    // Reads the journey fields from the SOAP response of the car's plate
    fun retrieveCarsJourney(car: Car) {
        val result: String = retrieveJourney(car.placa)

        // Each pattern captures the text between one typed element's opening and closing tags.
        // find() takes the first occurrence in the response.
        val matcherLine = Pattern.compile("<Linha xsi:type=\"xsd:string\">(.*)</Linha>").matcher(result)
        if (matcherLine.find()) matcherLine.group(1)
        val matcherStart = Pattern.compile("<HoraIni xsi:type=\"xsd:string\">(.*)</HoraIni>").matcher(result)
        if (matcherStart.find()) matcherStart.group(1)
        val matcherEnd = Pattern.compile("<HoraFim xsi:type=\"xsd:string\">(.*)</HoraFim>").matcher(result)
        if (matcherEnd.find()) matcherEnd.group(1)
        val matcherOrigin = Pattern.compile("<Sentido xsi:type=\"xsd:string\">(.*)</Sentido>").matcher(result)
        if (matcherOrigin.find()) matcherOrigin.group(1)
    }

    fun retrievePosition(carID: String): JPResult {
        try {
            // The query time is now plus ten minutes, formatted as yyyy/MM/dd HH:mm:ss. For
            // example, 14:55:00 becomes 15:05:00.
            val urlMap = String.format(site.url.wisOP, carID, Dates.today.plus(10.minutes).asDateString("yyyy/MM/dd HH:mm:ss"))
            val result = site.get(urlMap)

            // Both an empty body and an empty JSON object count as no response. In that case
            // posicao keeps its previous value and code 4 is returned.
            if (result == "" || result == "{}") return JPResult(4, "[NO_RESPONSE] Sem resposta do website")

            // posicao is replaced only after a non-empty response parses.
            presenter.posicao = Gson().fromJson(result, object: TypeToken<Posicao>() {}.type)
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            // Any failure, including a parse error, is recorded and reported as code 3.
            return JPResult(3, "[EXCEPTION] Problemas ao obter maps")
        }

        // JPResult(-1) is returned only when the request and the parse both completed.
        return JPResult(-1)
    }

    fun retrieveParadas(line: String): JPResult {
        try {
            // Cleared before the request, so an empty response or failure leaves no stops from an
            // earlier line.
            presenter.paradas.clear()

            // The line is substituted into the site's bus-stop URL template.
            val urlMap = String.format(site.url.wisBS, line)
            val result = site.get(urlMap)

            if (result == "" || result == "{}") return JPResult(4, "[NO_RESPONSE] Sem resposta do website")

            // Replaces the list object instead of filling the cleared one.
            presenter.paradas = Gson().fromJson(result, object: TypeToken<List<Parada>>() {}.type)
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            e.printStackTrace()
            return JPResult(3, "[EXCEPTION] Problemas ao obter maps")
        }

        return JPResult(-1)
    }

    fun retrievePhone(): JPResult {
        result = ""
        presenter.phone = ""

        try {
            // The main page is decoded as ISO-8859-1 rather than UTF-8.
            result = site.get(site.url.main, Charsets.ISO_8859_1)
            if(result.isEmpty()) return JPResult(4, "[NO_RESPONSE] Sem resposta do website")

            val document: Document = Jsoup.parse(result)
            // Takes the href of the first anchor whose link contains "whatsapp". If none match,
            // element is empty and the phone stays blank.
            val element = document.select("a[href*='whatsapp']").attr("href")

            // Case-insensitive match of "phone=" followed by exactly 13 digits. If longer digit
            // runs follow, only the first 13 are captured.
            val matcherPhone = Pattern.compile("(?i)phone=\\d{13}").matcher(element)
            if (matcherPhone.find()) {
                // Splitting "phone=<digits>" on "=" keeps the digits after it, which become
                // presenter.phone.
                presenter.phone = matcherPhone.group().split("=")[1]

            }
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            // Parse or network failures give code 3. A page without a matching link still returns
            // JPResult(-1), with the phone left empty.
            return JPResult(3, "[EXCEPTION] Problemas ao obter telefone do Whatsapp")
        }

        return JPResult(-1)
    }
}
