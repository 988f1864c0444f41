// Part of the stand-in server (see StandInServer.kt): the websites the live code contacts.
// - www.stadtbus.com.br: the contact form (enviar.php answers the text the app looks for when
//   nome, a valid email and mensagem are filled, an error page otherwise);
// - transcal.com.br: the contact page with Contact Form 7's hidden _wpcf7 inputs and the form's
//   feedback endpoint (JSON status mail_sent, or validation_failed with invalidFields);
// - a line whose value is a URL (Sinoscap, Hamburguesa): that URL answers the line's timetable as
//   a PDF written here;
// - www.buscaonibus.com.br/horario/{origin}/{destination}?dt=: a results page computed from the
//   two places of the data's Rodoviária locations and the date;
// - the Sogil vehicle service (stops of a variant, a car's position, a plate's journey);
// - roads.googleapis.com snapToRoads (each point onto the nearest track of the data) and
//   maps.googleapis.com Directions (a route through the given points, in the shape DataParser reads);
// - any other URL the data hands out (company sites, Rodoviária companies, Trensurb stations): a
//   page made from the record that names it.
package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

/**
 * Sends each request, by host, to a handler that answers as the named site or Google service
 * would, building HTML, JSON, SOAP XML or a PDF from the data's places, the Backend's collections
 * and the Database's company list. Any host or path that no handler claims falls through to page,
 * which answers 404 when no record names the URL.
 */
class Sites(data: JsonObject, private val backend: Backend, private val database: Database) {
    private val places: Map<String, LatLng> = (data.getAsJsonObject("places") ?: JsonObject()).entrySet()
        .associate { it.key.lowercase() to LatLng(it.value.asJsonArray[0].asDouble, it.value.asJsonArray[1].asDouble) }

    fun handle(call: Call) {
        when (call.host) {
            "www.stadtbus.com.br" -> stadtbus(call)
            "transcal.com.br" -> transcal(call)
            "www.buscaonibus.com.br" -> buscaOnibus(call)
            SOGIL_WIS -> sogil(call)
            "roads.googleapis.com" -> snapToRoads(call)
            "maps.googleapis.com" -> directions(call)
            else -> page(call)
        }
    }

    // ---- contact forms

    private fun stadtbus(call: Call) {
        if (call.path == listOf("capa", "cachoeirinha", "enviar.php") && call.method == "POST") {
            val form = call.form()
            val missing = listOf("nome" to "Nome", "mensagem" to "Mensagem").filter { form[it.first].isNullOrBlank() }.map { it.second } +
                    (if (!EMAIL.matches(form["email"] ?: "")) listOf("E-mail") else listOf())
            if (missing.isEmpty()) call.html(200, html("Stadtbus - Contato",
                "<p>Obrigado, ${escape(form.getValue("nome"))}: sua mensagem foi enviada com sucesso.</p>" +
                        "<p>Assunto: ${escape(form["assunto"] ?: "")}</p>"))
            else call.html(200, html("Stadtbus - Contato",
                "<p class=\"erro\">Sua mensagem não foi enviada. Preencha corretamente: ${missing.joinToString(", ")}.</p>"))
        } else if (call.path == listOf("capa", "cachoeirinha", "contato.html") && call.method == "GET") {
            call.html(200, html("Stadtbus - Contato", "<form method=\"post\" action=\"enviar.php\">" +
                    listOf("nome", "cidade", "estado", "email", "destinatario", "assunto").joinToString("") { "<input name=\"$it\">" } +
                    "<textarea name=\"mensagem\"></textarea><input type=\"hidden\" name=\"charset\" value=\"iso-8859-1\">" +
                    "<input type=\"submit\" name=\"enviar\" value=\"Enviar\"></form>"))
        } else page(call)
    }

    private fun transcal(call: Call) {
        val feedback = Regex("wp-json/contact-form-7/v1/contact-forms/(\\d+)/feedback")
        val path = call.path.joinToString("/")
        when {
            path == "sact" && call.method == "GET" -> call.html(200, html("Transcal - SACT",
                "<form action=\"/wp-json/contact-form-7/v1/contact-forms/$CF7_FORM/feedback\" method=\"post\" class=\"wpcf7-form\">" +
                        "<input type=\"hidden\" name=\"_wpcf7\" value=\"$CF7_FORM\">" +
                        "<input type=\"hidden\" name=\"_wpcf7_version\" value=\"5.7.7\">" +
                        "<input type=\"hidden\" name=\"_wpcf7_locale\" value=\"pt_BR\">" +
                        "<input type=\"hidden\" name=\"_wpcf7_unit_tag\" value=\"$CF7_UNIT\">" +
                        "<input type=\"hidden\" name=\"_wpcf7_container_post\" value=\"$CF7_POST\">" +
                        "<input name=\"name\"><input name=\"email\"><input name=\"assunto\"><textarea name=\"mensagem\"></textarea></form>"))
            feedback.matches(path) && call.method == "POST" -> {
                val id = feedback.find(path)!!.groupValues[1]
                if (id != CF7_FORM) {
                    call.json(404, """{"code":"wpcf7_not_found","message":"The requested contact form was not found.","data":{"status":404}}""")
                    return
                }
                val form = call.form()
                val into = "#$CF7_UNIT"
                val answer = JsonObject().apply { addProperty("into", into) }
                if (form["_wpcf7"] != CF7_FORM || form["_wpcf7_unit_tag"] != CF7_UNIT) {
                    answer.addProperty("status", "spam")
                    answer.addProperty("message", "Houve um erro ao tentar enviar sua mensagem. Tente novamente mais tarde.")
                } else {
                    val invalid = JsonArray()
                    for ((field, message) in listOf("name" to "O campo é obrigatório.", "email" to "O endereço de e-mail informado é inválido.", "mensagem" to "O campo é obrigatório.")) {
                        val value = form[field] ?: ""
                        if (value.isBlank() || (field == "email" && !EMAIL.matches(value))) invalid.add(JsonObject().apply {
                            addProperty("into", "span.wpcf7-form-control-wrap.$field")
                            addProperty("message", message)
                            addProperty("idref", null as String?)
                        })
                    }
                    if (invalid.size() == 0) {
                        answer.addProperty("status", "mail_sent")
                        answer.addProperty("message", "Agradecemos a sua mensagem. Ela foi enviada.")
                    } else {
                        answer.addProperty("status", "validation_failed")
                        answer.addProperty("message", "Um ou mais campos possuem um erro. Verifique e tente novamente.")
                        answer.add("invalidFields", invalid)
                    }
                }
                call.json(200, Json.gson.toJson(answer))
            }
            else -> page(call)
        }
    }

    // ---- BuscaÔnibus

    private fun buscaOnibus(call: Call) {
        if (call.path.size != 3 || call.path[0] != "horario") return page(call)
        val locations = backend.collection("veppo", "locations")
        fun find(link: String) = locations.firstOrNull { it.get("linkName").asString.equals(link, ignoreCase = true) }
        val origin = find(call.path[1])
        val destination = find(call.path[2])
        val date = Clock.parseDate(call.query["dt"] ?: "")
        if (origin == null || destination == null || date == null) {
            call.html(404, html("BuscaÔnibus", "<p>Não encontramos horários para esta busca.</p>"))
            return
        }
        val a = LatLng(origin.get("lat").asString.toDouble(), origin.get("lng").asString.toDouble())
        val b = LatLng(destination.get("lat").asString.toDouble(), destination.get("lng").asString.toDouble())
        val km = (Geo.distance(a, b) * 1.25 / 1000).roundToInt()
        val minutes = (km / 70.0 * 60).roundToInt().coerceAtLeast(30)
        val day = Clock.format(date, "yyyy-MM-dd")
        val key = "${call.path[1]}${call.path[2]}$day"
        val first = 5 * 60 + Clock.pick(key, 120)
        val rows = (0 until 4 + Clock.pick(key, 3)).joinToString("") { i ->
            val leave = first + i * (17 * 60 / 6)
            val price = "%.2f".format(ptBR, 12 + km * 0.27 * (1 + (i % 2) * 0.4))
            "<tr><td>${Clock.hour(leave)}</td><td>${Clock.hour(leave + minutes)}</td><td>${if (i % 2 == 0) "Convencional" else "Executivo"}</td>" +
                    "<td>R$ $price</td><td>${10 + Clock.pick("$key$i", 30)} lugares</td></tr>"
        }
        call.html(200, html("Horários de ônibus ${origin.get("htmlName").asString} para ${destination.get("htmlName").asString}",
            "<h1>${origin.get("htmlFullName").asString} &gt; ${destination.get("htmlFullName").asString}</h1>" +
                    "<p>${Clock.format(date, "dd/MM/yyyy")} · ${km} km · ${minutes / 60}h${"%02d".format(minutes % 60)} de viagem</p>" +
                    "<table><tr><th>Saída</th><th>Chegada</th><th>Classe</th><th>Preço</th><th>Assentos</th></tr>$rows</table>"))
    }

    // ---- Sogil vehicle service

    private fun sogil(call: Call) {
        when {
            call.path.size == 2 && call.path[0] == "paradas" -> {
                val variant = call.path[1]
                val stops = backend.collection("sogil", "stops").filter { it.get("variantID")?.asString == variant }
                val list = JsonArray()
                stops.forEach { s ->
                    val order = mutableMapOf<String, Int>()
                    s.getAsJsonArray("points").forEach { p ->
                        val o = p.asJsonObject
                        val direction = o.get("direction").asString
                        list.add(JsonObject().apply {
                            addProperty("Id", list.size() + 1)
                            addProperty("Descricao", o.get("text").asString)
                            addProperty("Latitude", o.get("lat").asDouble)
                            addProperty("Longitude", o.get("lng").asDouble)
                            addProperty("IdLinha", variant.filter { it.isDigit() }.toIntOrNull() ?: 0)
                            addProperty("Sentido", if (direction == "CB") 2 else 1)
                            addProperty("Ordem", order.merge(direction, 1, Int::plus))
                        })
                    }
                }
                call.json(200, Json.gson.toJson(list))
            }
            call.path.size == 2 && call.path[0] == "posicao" -> {
                val now = backend.carNow("sogil", call.path[1])
                if (now == null) call.json(200, "{}")
                else call.json(200, Json.gson.toJson(JsonObject().apply {
                    addProperty("Latitude", now.third.lat)
                    addProperty("Longitude", now.third.lng)
                    addProperty("DataHora", Clock.format(Clock.now(), "yyyy/MM/dd HH:mm:ss"))
                    addProperty("Velocidade", 20 + Clock.pick(now.first.get("id").asString + Clock.minutesNow(), 30))
                }))
            }
            call.path == listOf("jornada") && call.method == "POST" -> {
                val plate = Regex("<Placa>(.*?)</Placa>").find(call.body)?.groupValues?.get(1) ?: ""
                val now = backend.carNow("sogil", plate)
                val fields = if (now == null) "" else {
                    val start = Clock.minutes(now.second.get("hour").asString)
                    "<Linha xsi:type=\"xsd:string\">${now.second.get("variantID").asString}</Linha>" +
                            "<HoraIni xsi:type=\"xsd:string\">${Clock.hour(start)}</HoraIni>" +
                            "<HoraFim xsi:type=\"xsd:string\">${Clock.hour(start + now.second.get("_duration").asInt)}</HoraFim>" +
                            "<Sentido xsi:type=\"xsd:string\">${now.second.get("direction").asString}</Sentido>"
                }
                call.send(200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                        "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
                        "<soap:Body><ConsultaJornadaResponse><Jornada>$fields</Jornada></ConsultaJornadaResponse></soap:Body></soap:Envelope>").toByteArray())
            }
            else -> call.json(404, "{}")
        }
    }

    // ---- Google

    private fun googleError(call: Call, code: Int, status: String, message: String) =
        call.json(code, """{"error":{"code":$code,"message":"$message","status":"$status"}}""")

    /** Roads API: each point onto the nearest segment of a track within 300 m (else left as it is). */
    private fun snapToRoads(call: Call) {
        if (call.path != listOf("v1", "snapToRoads")) return googleError(call, 404, "NOT_FOUND", "Not found")
        // Any non-blank key is accepted here, while Google's Roads API refuses a key it does not
        // recognise. The path may also hold any number of points here, where Google allows at most
        // 100.
        if (call.query["key"].isNullOrBlank()) return googleError(call, 403, "PERMISSION_DENIED", "The request is missing a valid API key.")
        val points = (call.query["path"] ?: "").split('|').filter { it.isNotBlank() }.map { Geo.parse(it) }
        if (points.isEmpty() || points.any { it == null }) return googleError(call, 400, "INVALID_ARGUMENT", "Invalid path parameter.")
        val roads = backend.allTracks().flatMap { it.zipWithNext() }
        val snapped = points.map { p ->
            roads.map { (a, b) -> Geo.nearestOnSegment(p!!, a, b) }.minByOrNull { Geo.distance(p!!, it) }
                ?.takeIf { Geo.distance(p!!, it) <= 300 } ?: p!!
        }
        val out = JsonArray()
        fun add(p: LatLng, index: Int?) = out.add(JsonObject().apply {
            add("location", JsonObject().apply { addProperty("latitude", p.lat); addProperty("longitude", p.lng) })
            if (index != null) addProperty("originalIndex", index)
            // The id is a hash of the coordinates rounded to four decimals, so two points in the
            // same rounded cell share an id. Google instead gives the place id of the road
            // segment.
            addProperty("placeId", "standin-" + Integer.toHexString(("%.4f,%.4f".format(p.lat, p.lng)).hashCode()))
        })
        snapped.forEachIndexed { i, p ->
            if (i > 0 && call.query["interpolate"] == "true") {
                val prev = snapped[i - 1]
                val steps = (Geo.distance(prev, p) / 50).toInt()
                for (k in 1 until steps) add(Geo.along(listOf(prev, p), k.toDouble() / steps), null)
            }
            add(p, i)
        }
        call.json(200, Json.gson.toJson(JsonObject().apply { add("snappedPoints", out) }))
    }

    /**
     * Directions API: a route from origin to destination through the waypoints ("via:" points bend
     * it, others end a leg), one straight step between each two points, at 30 km/h. Places are
     * "lat,lng" or names of the data's places.
     */
    private fun directions(call: Call) {
        if (call.path != listOf("maps", "api", "directions", "json")) return googleError(call, 404, "NOT_FOUND", "Not found")
        fun answer(status: String, routes: JsonArray = JsonArray(), message: String? = null) =
            call.json(200, Json.gson.toJson(JsonObject().apply {
                if (message != null) addProperty("error_message", message)
                add("routes", routes)
                addProperty("status", status)
            }))
        // Any non-blank key passes here, while Google answers REQUEST_DENIED for a key that is
        // invalid.
        if (call.query["key"].isNullOrBlank()) return answer("REQUEST_DENIED", message = "You must use an API key to authenticate each request.")
        val origin = call.query["origin"] ?: ""
        val destination = call.query["destination"] ?: ""
        if (origin.isBlank()) return answer("INVALID_REQUEST", message = "Invalid request. Missing the 'origin' parameter.")
        if (destination.isBlank()) return answer("INVALID_REQUEST", message = "Invalid request. Missing the 'destination' parameter.")
        // The optimize: token is dropped, so the waypoints stay in the order given and no
        // waypoint_order is answered. With optimize:true, Google may reorder them and reports that
        // order in waypoint_order.
        val waypoints = (call.query["waypoints"] ?: "").split('|').filter { it.isNotBlank() && !it.startsWith("optimize:") }
        val stops = mutableListOf<Pair<LatLng, Boolean>>()
        for ((text, via) in listOf(origin to false) + waypoints.map { it.removePrefix("via:") to it.startsWith("via:") } + listOf(destination to false)) {
            val p = Geo.parse(text) ?: places[text.trim().lowercase()] ?: return answer("NOT_FOUND")
            stops += p to via
        }
        val legs = JsonArray()
        var leg = mutableListOf(stops.first().first)
        fun closeLeg() {
            val steps = JsonArray()
            var metres = 0
            leg.zipWithNext().forEach { (a, b) ->
                val d = Geo.distance(a, b).roundToInt()
                metres += d
                steps.add(JsonObject().apply {
                    add("distance", amount(d, "%.1f km".format(ptBR, d / 1000.0)))
                    add("duration", amount(d * 12 / 100, "${(d * 12 / 100 / 60).coerceAtLeast(1)} min"))
                    add("start_location", location(a))
                    add("end_location", location(b))
                    addProperty("html_instructions", "Siga em frente")
                    add("polyline", JsonObject().apply { addProperty("points", Geo.encode(listOf(a, b))) })
                    addProperty("travel_mode", "DRIVING")
                })
            }
            legs.add(JsonObject().apply {
                add("distance", amount(metres, "%.1f km".format(ptBR, metres / 1000.0)))
                add("duration", amount(metres * 12 / 100, "${(metres * 12 / 100 / 60).coerceAtLeast(1)} min"))
                add("start_location", location(leg.first()))
                add("end_location", location(leg.last()))
                add("steps", steps)
                add("via_waypoint", JsonArray())
            })
        }
        stops.drop(1).forEach { (p, via) ->
            leg.add(p)
            if (!via) {
                closeLeg()
                leg = mutableListOf(p)
            }
        }
        val all = stops.map { it.first }
        // The answer has no geocoded_waypoints array, which Google's Directions responses carry
        // alongside routes and status.
        answer("OK", JsonArray().apply {
            add(JsonObject().apply {
                add("bounds", JsonObject().apply {
                    add("northeast", location(LatLng(all.maxOf { it.lat }, all.maxOf { it.lng })))
                    add("southwest", location(LatLng(all.minOf { it.lat }, all.minOf { it.lng })))
                })
                add("legs", legs)
                add("overview_polyline", JsonObject().apply { addProperty("points", Geo.encode(all)) })
                addProperty("summary", "stand-in")
            })
        })
    }

    private fun amount(value: Int, text: String) = JsonObject().apply { addProperty("text", text); addProperty("value", value) }

    private fun location(p: LatLng) = JsonObject().apply { addProperty("lat", p.lat); addProperty("lng", p.lng) }

    // ---- PDFs and pages named by the data

    private fun page(call: Call) {
        val url = call.url.trimEnd('/')
        fun same(other: String?) = other != null && other.trimEnd('/').substringAfter("://") == url.substringAfter("://")
        // A line whose value is this URL: its timetable as a PDF.
        for (key in listOf("sinoscap", "hamburguesa")) {
            val line = backend.collection(key, "lines").firstOrNull { same(it.get("value")?.asString) } ?: continue
            return call.send(200, "application/pdf", timetablePdf(key, line))
        }
        // A company of the database's list whose site this is.
        val companies = database.get(COMPANIES)
        val company = (companies as? JsonArray)?.map { it.asJsonObject }?.firstOrNull { same(it.get("url")?.asString) }
        if (company != null) {
            val phone = company.get("whatsappNumber")?.asString ?: ""
            return call.html(200, html(company.get("name").asString,
                "<h1 style=\"color:${company.get("primaryColor")?.asString ?: "#000"}\">${escape(company.get("name").asString)}</h1>" +
                        "<p>Horários, itinerários e atendimento.</p>" +
                        (if (phone.isNotEmpty()) "<p><a href=\"https://api.whatsapp.com/send?phone=$phone\">Fale conosco pelo WhatsApp</a></p>" else "")))
        }
        // An interstate company of the Rodoviária, or a Trensurb station.
        backend.collection("veppo", "inters").firstOrNull { same(it.get("value")?.asString) }?.let {
            return call.html(200, html(it.get("text").asString, "<h1>${escape(it.get("text").asString)}</h1><p>Horários e passagens: consulte os guichês na Rodoviária de Porto Alegre.</p>"))
        }
        backend.collection("trensurb", "stations").firstOrNull { same(it.get("url")?.asString) }?.let {
            return call.html(200, html("Estação ${it.get("name").asString}",
                "<h1>Estação ${escape(it.get("name").asString)}</h1><p>Localização: ${it.get("lat").asDouble}, ${it.get("lng").asDouble}</p>"))
        }
        call.html(404, html("404", "<p>Página não encontrada: ${escape(call.url)}</p>"))
    }

    /** A one-page PDF of the line's departures, by day and direction. */
    private fun timetablePdf(key: String, line: JsonObject): ByteArray {
        val lines = mutableListOf(key.uppercase() + " - " + line.get("text").asString, "")
        backend.scheduleList(key, mapOf("lineID" to line.get("value").asString))
            .groupBy { (it.get("day")?.asString ?: "") + " " + (it.get("direction")?.asString ?: "") }
            .forEach { (group, schedules) ->
                lines += group.trim()
                schedules.map { it.get("hour").asString }.chunked(12).forEach { lines += "   " + it.joinToString("  ") }
                lines += ""
            }
        return pdf(lines.take(56))
    }

    private fun pdf(text: List<String>): ByteArray {
        val content = StringBuilder("BT /F1 10 Tf 14 TL 40 800 Td\n")
        text.forEach { content.append("(").append(it.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n") }
        content.append("ET\n")
        val stream = content.toString().toByteArray(Charsets.ISO_8859_1)
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
        )
        val out = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        out.write("%PDF-1.4\n".toByteArray())
        objects.forEachIndexed { i, o ->
            offsets += out.size()
            out.write("${i + 1} 0 obj\n$o\nendobj\n".toByteArray())
        }
        offsets += out.size()
        out.write("5 0 obj\n<< /Length ${stream.size} >>\nstream\n".toByteArray())
        out.write(stream)
        out.write("endstream\nendobj\n".toByteArray())
        val xref = out.size()
        out.write("xref\n0 6\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { out.write("%010d 00000 n \n".format(it).toByteArray()) }
        out.write("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        return out.toByteArray()
    }

    private fun html(title: String, body: String) =
        "<!DOCTYPE html><html lang=\"pt-BR\"><head><meta charset=\"utf-8\"><title>${escape(title)}</title></head><body>$body</body></html>"

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    companion object {
        const val SOGIL_WIS = "wis.sogil.example"
        const val CF7_FORM = "146"
        const val CF7_UNIT = "wpcf7-f146-p147-o1"
        const val CF7_POST = "147"
        val COMPANIES = listOf("pro", "companies")
        val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val ptBR = Clock.ptBR
    }
}
