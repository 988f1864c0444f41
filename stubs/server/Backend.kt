// Part of the stand-in server (see StandInServer.kt): the app's backend, /japassou/api/.
// auth/login checks the Basic credentials against the database tree's access node and issues an
// access and a refresh token; auth/refresh_token trades a refresh token for new ones; every other
// path needs a valid bearer token (401 otherwise). Each path of the app's Retrofit services answers
// {"result": ...}, computed from the data file's "backend" object: per company, collections of the
// shapes the app reads (types, sources, days, lines...), filtered by the path's parameters. A
// parameter {name} keeps the items whose "_at".name (or own name field) equals it or, when a list,
// holds it; an item without that field holds for every value. {date} matches "_at".date (or the
// item's day) against the date's day type (UTE, SAB, DOM), its weekday (SEG...) or the date
// itself. Lines carry their own "_timetables" (expanded into one Schedule per departure),
// "_routes", "_tracks" and "_stops". Keys starting with "_" are the server's and never leave it.
// Positions, trips, nearby stops, predictions, the Trensurb status and the Transcal days are
// computed from the clock.
package server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Base64
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class Backend(private val companies: JsonObject, private val database: Database) {
    private val accessTokens = ConcurrentHashMap<String, Long>()
    private val refreshTokens = ConcurrentHashMap<String, Long>()

    private class Request(val company: JsonObject, val params: Map<String, String>, val call: Call)

    private class Endpoint(spec: String, val answer: (Request) -> JsonElement) {
        val method = spec.substringBefore(' ')
        val pattern = spec.substringAfter(' ').split('/')
    }

    /** Paths of the app's Retrofit services: these answer the collection their second segment names. */
    private val listed = """
        caxiense/sources  caxiense/destinations/{source}  caxiense/schedules/{source}/{destination}
        citral/sources  citral/destinations/{source}
        citral/schedules/{tronco}/{secao}/{subsecao}/{source}/{destination}/{date}
        real/days  real/schedules/{lineID}/{day}  real/routes/{lineID}/{day}
        veppo/types  veppo/inters  veppo/directions  veppo/locations  veppo/cities
        veppo/schedules/{city}/{date}/{direction}
        sogil/types  sogil/sources/{type}  sogil/destinations/{type}/{source}
        sogil/services/{type}/{source}/{destination}/{day}
        sogil/days/{type}/{source}  sogil/days/{type}/{source}/{destination}
        sogil/lines/{type}/{source}/{day}  sogil/lines/{type}/{source}/{destination}/{day}/{service}
        sogil/routes/{type}/{source}/{day}/{lineID}  sogil/routes/{type}/{source}/{destination}/{day}/{service}/{lineID}
        sogil/schedules/{type}/{source}/{day}/{lineID}  sogil/schedules/{type}/{source}/{destination}/{day}/{service}/{lineID}
        sogil/cars  sogil/tickets  sogil/staticlines  sogil/tracks/{variantID}
        soul/tickets  soul/directions  soul/days  soul/lines/{direction}
        soul/schedules/{direction}/{lineID}/{day}  soul/routes/{direction}/{lineID}/{day}
        stadtbus/cities  stadtbus/lines/{city}  stadtbus/schedules/{city}/{lineID}  stadtbus/routes/{city}/{lineID}
        stadtbus/tracks/{city}/{lineID}  stadtbus/stops/{city}/{lineID}
        teu/types  teu/cities  teu/busstops/{lineID}  teu/lines  teu/schedules/{lineID}  teu/tracks/{variantID}
        transcal/types  transcal/cities  transcal/services  transcal/addresses  transcal/tickets
        transcal/lines/{date}/{address}  transcal/lines/{date}/{city}/{service}
        transcal/schedules/{date}/{lineID}  transcal/routes/{date}/{lineID}
        trensurb/stations  trensurb/paths
        viamao/services  viamao/types  viamao/lines/{service}  viamao/schedules/{lineID}  viamao/routes/{lineID}
        vicasa/sources  vicasa/destinations  vicasa/services  vicasa/lines/{source}/{destination}/{service}
        vicasa/schedules/{lineID}  vicasa/tickets
        guaiba/types  guaiba/sources/{type}  guaiba/destinations/{type}/{source}
        guaiba/services/{type}/{source}/{destination}  guaiba/lines/{type}/{source}/{destination}  guaiba/schedules/{lineID}
        catsul/tickets
        {cia}/types  {cia}/services  {cia}/lines  {cia}/routes/{lineID}
        {cia}/tracks/{lineID}  {cia}/stops/{lineID}
    """.trim().split(Regex("\\s+")).map { spec -> Endpoint("GET $spec") { list(it, spec.split('/')[1]) } }

    private val computed = listOf(
        Endpoint("GET {cia}/schedules/{lineID}") { withCars(it.company, list(it, "schedules")) },
        Endpoint("GET {cia}/positions/{lineID}/{id}") { positions(it.company, it.params) },
        Endpoint("GET stadtbus/positions/{city}/{lineID}/{id}") { positions(it.company, it.params) },
        Endpoint("GET teu/positions/{track}") { positions(it.company, it.params, byCar = true) },
        Endpoint("GET teu/nearstops/{lat}/{lng}") { nearStops(it.company, it.params) },
        Endpoint("GET teu/previsions/{stop}") { previsions(it.company, it.params.getValue("stop")) },
        Endpoint("GET sogil/positions/{car}") { carPosition(it.company, it.params.getValue("car")) },
        Endpoint("POST sogil/trips") { trips(it.company, it.call) },
        Endpoint("GET trensurb/infos") { trensurbStatus(it.company) },
        Endpoint("GET transcal/days") { nextDays() },
    )

    // Paths naming a company come before the {cia} ones.
    private val endpoints = (computed + listed).sortedBy { it.pattern[0] == "{cia}" }

    fun handle(call: Call, path: List<String>) {
        when {
            path == listOf("auth", "login") && call.method == "POST" -> login(call)
            path == listOf("auth", "refresh_token") && call.method == "POST" -> refresh(call)
            !authorized(call) -> call.json(401, """{"message":"Unauthorized: missing, invalid or expired access token"}""")
            else -> route(call, path)
        }
    }

    // ---- authentication

    private fun login(call: Call) {
        val header = call.header("Authorization") ?: ""
        val credentials = if (header.startsWith("Basic ", ignoreCase = true))
            runCatching { String(Base64.getDecoder().decode(header.substring(6).trim()), Charsets.UTF_8) }.getOrNull()
        else null
        val access = database.get(ACCESS) as? JsonObject
        val expected = access?.let { "${it.get("user")?.asString}:${it.get("pass")?.asString}" }
        if (credentials == null || expected == null || credentials != expected) {
            call.json(401, """{"message":"Unauthorized: wrong user or password"}""")
            return
        }
        call.json(200, issue())
    }

    private fun refresh(call: Call) {
        val token = runCatching { JsonParser.parseString(call.body).asJsonObject.get("refreshToken").asString }.getOrNull()
        val expiry = token?.let { refreshTokens.remove(it) }
        if (expiry == null || expiry < System.currentTimeMillis()) {
            call.json(401, """{"message":"Unauthorized: invalid or expired refresh token"}""")
            return
        }
        call.json(200, issue())
    }

    private fun issue(): String {
        val access = "at-" + UUID.randomUUID()
        val refresh = "rt-" + UUID.randomUUID()
        accessTokens[access] = System.currentTimeMillis() + ACCESS_TTL
        refreshTokens[refresh] = System.currentTimeMillis() + REFRESH_TTL
        return Json.gson.toJson(JsonObject().apply {
            addProperty("accessToken", access)
            addProperty("refreshToken", refresh)
        })
    }

    private fun authorized(call: Call): Boolean {
        val header = call.header("Authorization") ?: return false
        if (!header.startsWith("Bearer ", ignoreCase = true)) return false
        val expiry = accessTokens[header.substring(7).trim()] ?: return false
        return expiry >= System.currentTimeMillis()
    }

    // ---- routing

    private fun route(call: Call, path: List<String>) {
        for (endpoint in endpoints) {
            if (endpoint.method != call.method || endpoint.pattern.size != path.size) continue
            val params = mutableMapOf<String, String>()
            var company: String? = null
            val fits = endpoint.pattern.indices.all { i ->
                val p = endpoint.pattern[i]
                when {
                    p == "{cia}" -> companies.has(path[i].lowercase()).also { company = path[i].lowercase() }
                    p.startsWith("{") -> true.also { params[p.trim('{', '}')] = path[i] }
                    else -> p == path[i].lowercase()
                }
            }
            if (!fits) continue
            val key = company ?: endpoint.pattern[0]
            val data = companies.getAsJsonObject(key) ?: continue
            val result = endpoint.answer(Request(data, params, call))
            call.json(200, Json.gson.toJson(JsonObject().apply { add("result", strip(result)) }))
            return
        }
        call.json(404, """{"message":"Not found: ${path.joinToString("/")}"}""")
    }

    private fun list(request: Request, collection: String): JsonArray =
        JsonArray().apply { items(request.company, collection).filter { matches(it, request.params) }.forEach { add(it) } }

    // ---- the data

    /** A company's collection; schedules, routes, tracks and stops gathered from its lines. */
    private fun items(company: JsonObject, collection: String): List<JsonObject> = when (collection) {
        "schedules" -> schedules(company)
        "routes", "tracks", "stops" -> {
            val own = objects(company.get(collection)).map { it.deepCopy() }
            val fromLines = objects(company.get("lines")).flatMap { line ->
                objects(line.get("_$collection")).map { inherit(line, it, it.get("_at")) }
            }
            (own + fromLines).map { if (collection == "routes") routeOf(it) else if (collection == "tracks") trackOf(it) else stopOf(it) }
        }
        else -> objects(company.get(collection))
    }

    private fun objects(e: JsonElement?): List<JsonObject> = (e as? JsonArray)?.map { it.asJsonObject } ?: listOf()

    /** A copy of item whose _at holds the line's _at, the line's key (lineID) and id, then its own. */
    private fun inherit(line: JsonObject, item: JsonObject, own: JsonElement?): JsonObject {
        val at = JsonObject()
        (line.get("_at") as? JsonObject)?.entrySet()?.forEach { at.add(it.key, it.value) }
        line.get("value")?.let { at.add("lineID", it) }
        line.get("id")?.let { at.add("id", it) }
        (own as? JsonObject)?.entrySet()?.forEach { at.add(it.key, it.value) }
        return item.deepCopy().apply { add("_at", at) }
    }

    /** One Schedule per departure of every timetable (the company's own and its lines'). */
    private fun schedules(company: JsonObject): List<JsonObject> {
        val out = mutableListOf<JsonObject>()
        val defaultDuration = company.get("_duration")?.asInt ?: 40
        fun expand(line: JsonObject?, group: JsonObject) {
            val base = JsonObject()
            if (line != null) {
                base.add("lineID", line.get("value"))
                base.add("line", line.get("text"))
                line.get("service")?.let { base.add("service", it) }
            }
            group.entrySet().filter { !it.key.startsWith("_") && it.key != "hours" }.forEach { base.add(it.key, it.value) }
            // Schedule.info is text: an object there travels as its JSON.
            base.get("info")?.takeIf { !it.isJsonPrimitive }?.let { base.addProperty("info", Json.gson.toJson(it)) }
            val at = if (line != null) inherit(line, JsonObject(), group.get("_at")).get("_at") else group.get("_at")?.deepCopy() ?: JsonObject()
            base.add("_at", at)
            base.addProperty("_duration", group.get("_duration")?.asInt ?: line?.get("_duration")?.asInt ?: defaultDuration)
            hours(group).forEach { hour -> out += base.deepCopy().apply { addProperty("hour", hour) } }
        }
        objects(company.get("_timetables")).forEach { expand(null, it) }
        objects(company.get("lines")).forEach { line -> objects(line.get("_timetables")).forEach { expand(line, it) } }
        return out.sortedBy { Clock.minutes(it.get("hour").asString) }
    }

    /** "hours": [...] or "_every": [first, last, minutes]. */
    private fun hours(group: JsonObject): List<String> {
        (group.get("hours") as? JsonArray)?.let { a -> return a.map { it.asString } }
        val every = group.get("_every") as? JsonArray ?: return listOf()
        val first = Clock.minutes(every[0].asString)
        val last = Clock.minutes(every[1].asString)
        return (first..last step every[2].asInt).map { Clock.hour(it) }
    }

    /** A route's "_addresses" ({direction: [names]}) as its Address list. */
    private fun routeOf(item: JsonObject): JsonObject {
        val legs = item.get("_addresses") as? JsonObject ?: return item
        val addresses = JsonArray()
        var id = 1
        legs.entrySet().forEach { (direction, names) ->
            names.asJsonArray.forEachIndexed { i, name ->
                addresses.add(JsonObject().apply {
                    addProperty("direction", direction)
                    addProperty("id", id++)
                    addProperty("name", name.asString)
                    addProperty("position", i + 1)
                    addProperty("type", if (i == 0 || i == names.asJsonArray.size() - 1) "T" else "R")
                })
            }
        }
        item.add("addresses", addresses)
        return item
    }

    /** A track's "_legs" ({direction: [[lat, lng]...]}) as its Point list and encoded path. */
    private fun trackOf(item: JsonObject): JsonObject {
        val legs = item.get("_legs") as? JsonObject ?: return item
        val points = JsonArray()
        val all = mutableListOf<LatLng>()
        legs.entrySet().forEach { (direction, coordinates) ->
            coordinates.asJsonArray.forEach { c ->
                val p = LatLng(c.asJsonArray[0].asDouble, c.asJsonArray[1].asDouble)
                points.add(point(all.size, direction, p, all.size, "", ""))
                all += p
            }
        }
        item.add("points", points)
        if (!item.has("path")) item.addProperty("path", Geo.encode(all))
        return item
    }

    /** A stop list's "_stops" ([[lat, lng, name, direction?]...]) as its Point list. */
    private fun stopOf(item: JsonObject): JsonObject {
        val stops = item.get("_stops") as? JsonArray ?: return item
        item.add("points", JsonArray().apply {
            stops.forEachIndexed { i, s ->
                val a = s.asJsonArray
                add(point(i + 1, if (a.size() > 3) a[3].asString else "", LatLng(a[0].asDouble, a[1].asDouble), i + 1, a[2].asString, ""))
            }
        })
        return item
    }

    private fun point(id: Int, direction: String, p: LatLng, position: Int, text: String, value: String) = JsonObject().apply {
        addProperty("id", id)
        addProperty("direction", direction)
        addProperty("lat", p.lat)
        addProperty("lng", p.lng)
        addProperty("position", position)
        addProperty("text", text)
        addProperty("value", value)
    }

    private fun matches(item: JsonObject, params: Map<String, String>): Boolean {
        val at = item.get("_at") as? JsonObject
        return params.all { (field, value) ->
            if (field == "date") {
                val keys = dateKeys(value) ?: return@all false
                val held = at?.get("date") ?: item.get("day") ?: at?.get("day")
                held == null || held.isJsonNull || holds(held, keys)
            } else {
                val held = at?.get(field) ?: item.get(field)
                held == null || held.isJsonNull || holds(held, setOf(value))
            }
        }
    }

    private fun holds(held: JsonElement, values: Set<String>): Boolean =
        if (held is JsonArray) held.any { !it.isJsonNull && it.asString in values } else held.asString in values

    /** The keys a date matches: the date as written, its day type (UTE, SAB, DOM) and weekday. */
    private fun dateKeys(text: String): Set<String>? {
        val date = Clock.parseDate(text) ?: return null
        return setOf(text, Clock.format(date, "yyyy-MM-dd"), Clock.dayType(date), Clock.weekday(date))
    }

    /** The answer without the server's own keys (those starting with "_"). */
    private fun strip(e: JsonElement): JsonElement = when (e) {
        is JsonObject -> JsonObject().also { o -> e.entrySet().filter { !it.key.startsWith("_") }.forEach { o.add(it.key, strip(it.value)) } }
        is JsonArray -> JsonArray().also { a -> e.forEach { a.add(strip(it)) } }
        else -> e
    }

    // ---- computed answers

    private fun today(): String = Clock.format(Clock.now(), "yyyy-MM-dd")

    /** Today's departures of the line (or track) that are on their way now. */
    private fun running(company: JsonObject, params: Map<String, String>): List<JsonObject> =
        items(company, "schedules").filter { matches(it, params) && onItsWay(it) }

    /** Whether a departure runs today and is on its way now. */
    private fun onItsWay(schedule: JsonObject): Boolean {
        val start = Clock.minutes(schedule.get("hour").asString) * 60
        return matches(schedule, mapOf("date" to today())) && Clock.secondsNow() in start..start + schedule.get("_duration").asInt * 60
    }

    /** Where a departure on its way is now: that far along its track (its direction's leg). */
    private fun whereIs(company: JsonObject, schedule: JsonObject): LatLng? {
        val trackID = schedule.get("track")?.asString?.takeIf { it != "-1" } ?: schedule.get("variantID")?.asString ?: ""
        val tracks = items(company, "tracks")
        val track = tracks.firstOrNull { it.get("variantID")?.asString == trackID }
            ?: tracks.firstOrNull { (it.get("_at") as? JsonObject)?.get("lineID")?.asString == schedule.get("lineID")?.asString }
            ?: return null
        val legs = track.getAsJsonObject("_legs")
        val direction = schedule.get("direction")?.asString ?: ""
        val leg = (legs.get(direction) ?: legs.get("") ?: legs.entrySet().first().value).asJsonArray
            .map { LatLng(it.asJsonArray[0].asDouble, it.asJsonArray[1].asDouble) }
        val start = Clock.minutes(schedule.get("hour").asString) * 60
        return Geo.along(leg, (Clock.secondsNow() - start).toDouble() / (schedule.get("_duration").asInt * 60))
    }

    private fun carNumber(schedule: JsonObject): Int =
        1000 + Clock.pick("${schedule.get("lineID")}${schedule.get("variantID")}${schedule.get("direction")}${schedule.get("hour")}", 9000)

    /** The {cia} schedules carry their bus ("cars") when the departure is on its way now. */
    private fun withCars(company: JsonObject, schedules: JsonArray): JsonArray = schedules.apply {
        map { it.asJsonObject }.filter(::onItsWay).forEach { s ->
            val p = whereIs(company, s) ?: return@forEach
            val car = carNumber(s)
            s.add("cars", JsonArray().apply { add(point(car, s.get("direction")?.asString ?: "", p, 0, "carro $car", s.get("variantID")?.asString ?: "")) })
        }
    }

    /** The buses on their way; each point's value is its variant, or its car number ([byCar], as TEU's predictions name it). */
    private fun positions(company: JsonObject, params: Map<String, String>, byCar: Boolean = false): JsonElement = JsonArray().apply {
        running(company, params).forEachIndexed { i, s ->
            val p = whereIs(company, s) ?: return@forEachIndexed
            val car = carNumber(s)
            add(point(car, s.get("direction")?.asString ?: "", p, i, "carro $car", if (byCar) "$car" else s.get("variantID")?.asString ?: ""))
        }
    }

    /** The stops within 3 km of the point, nearest first. */
    private fun nearStops(company: JsonObject, params: Map<String, String>): JsonElement {
        val here = LatLng(params.getValue("lat").toDouble(), params.getValue("lng").toDouble())
        return JsonArray().apply {
            objects(company.get("points"))
                .map { it to Geo.distance(here, LatLng(it.get("lat").asDouble, it.get("lng").asDouble)) }
                .filter { it.second <= 3000 }.sortedBy { it.second }
                .forEachIndexed { i, (stop, _) ->
                    add(point(i + 1, "", LatLng(stop.get("lat").asDouble, stop.get("lng").asDouble), i, stop.get("text").asString, stop.get("value").asString))
                }
        }
    }

    /**
     * The next arrivals at a stop within two hours: for each line passing it ("_lines": {line key:
     * minutes after departure}), today's departures plus that offset, soonest first.
     */
    private fun previsions(company: JsonObject, stopID: String): JsonElement {
        val stop = objects(company.get("points")).firstOrNull { it.get("value").asString == stopID } ?: return JsonArray()
        val lines = objects(company.get("lines"))
        val now = Clock.minutesNow()
        val arrivals = mutableListOf<Pair<Int, JsonObject>>()
        stop.getAsJsonObject("_lines").entrySet().forEach { (lineKey, offset) ->
            val line = lines.firstOrNull { it.get("value").asString == lineKey } ?: return@forEach
            items(company, "schedules").filter { matches(it, mapOf("lineID" to lineKey, "date" to today())) }.forEach { s ->
                val wait = Clock.minutes(s.get("hour").asString) + offset.asInt - now
                if (wait in 0..120) arrivals += wait to JsonObject().apply {
                    addProperty("apelidoLinha", s.get("signpost")?.asString ?: line.get("text").asString)
                    addProperty("codItinerario", s.get("track")?.asString?.toIntOrNull() ?: 0)
                    addProperty("cor", line.get("_color")?.asInt ?: 0)
                    addProperty("prev", "$wait min")
                    addProperty("sgLin", line.get("id").asString)
                    addProperty("tpAcess", if (s.get("apd")?.asString == "S") 10 else 0)
                    addProperty("numVeicGestor", carNumber(s).toString())
                }
            }
        }
        return JsonArray().apply { arrivals.sortedBy { it.first }.forEach { add(it.second) } }
    }

    /**
     * The run a car is on now: the cars of a variant ("_variantID") take, in their order, the
     * variant's departures on their way now, earliest first.
     */
    private fun currentRun(company: JsonObject, car: JsonObject): JsonObject? {
        val variant = car.get("_variantID").asString
        val mates = objects(company.get("cars")).filter { it.get("_variantID").asString == variant }
        val index = mates.indexOfFirst { it.get("id").asString == car.get("id").asString }
        return running(company, mapOf("variantID" to variant)).getOrNull(index)
    }

    private fun carPosition(company: JsonObject, carID: String): JsonElement = JsonArray().apply {
        val car = objects(company.get("cars")).firstOrNull { it.get("id").asString == carID } ?: return@apply
        val run = currentRun(company, car) ?: return@apply
        val p = whereIs(company, run) ?: return@apply
        add(point(carID.toIntOrNull() ?: 0, run.get("direction").asString, p, 0, car.get("placa").asString, run.get("variantID").asString))
    }

    /** Sogil: the trip each car of the body (CarRequest) is on now. */
    private fun trips(company: JsonObject, call: Call): JsonElement {
        val asked = runCatching { JsonParser.parseString(call.body).asJsonObject.getAsJsonArray("cars") }.getOrNull() ?: JsonArray()
        val cars = objects(company.get("cars"))
        return JsonArray().apply {
            asked.forEach { a ->
                val car = cars.firstOrNull { it.get("id").asString == a.asJsonObject.get("id")?.asString } ?: return@forEach
                val run = currentRun(company, car) ?: return@forEach
                val start = Clock.minutes(run.get("hour").asString)
                add(JsonObject().apply {
                    add("car", JsonObject().apply { add("id", car.get("id")); add("placa", car.get("placa")) })
                    addProperty("horaFim", Clock.hour(start + run.get("_duration").asInt))
                    addProperty("horaIni", run.get("hour").asString)
                    addProperty("linha", run.get("variantID").asString)
                    addProperty("sentido", run.get("direction").asString)
                })
            }
        }
    }

    /**
     * Trensurb: the operating status of the data ("_status", in Info's keys), stamped with the
     * time of the query, and the headways of the hour ("_headways") each way between the termini.
     */
    private fun trensurbStatus(company: JsonObject): JsonElement {
        val info = company.getAsJsonObject("_status").deepCopy()
        val now = Clock.now()
        info.addProperty("consulta-data", Clock.format(now, "dd/MM/yyyy"))
        info.addProperty("consulta-hora", Clock.format(now, "HH:mm"))
        val minute = Clock.minutesNow()
        val headway = objects(company.get("_headways")).firstOrNull {
            minute in Clock.minutes(it.get("from").asString) until Clock.minutes(it.get("to").asString)
        }
        val termini = company.getAsJsonArray("_termini").map { it.asString }
        info.add("intervalos", JsonArray().apply {
            if (headway != null) listOf(termini, termini.reversed()).forEach { (from, to) ->
                add(JsonObject().apply {
                    addProperty("intervalo", headway.get("minutes").asInt)
                    addProperty("estacao-chegada", to)
                    addProperty("estacao-partida", from)
                })
            }
        })
        return info
    }

    /** Transcal: the days with timetables released, today and the six after it. */
    private fun nextDays(): JsonElement = JsonArray().apply {
        val day = Calendar.getInstance()
        repeat(7) { i ->
            add(JsonObject().apply {
                addProperty("position", i)
                addProperty("text", Clock.format(day.time, "dd/MM/yyyy EEEE"))
                addProperty("value", Clock.format(day.time, "yyyy-MM-dd"))
            })
            day.add(Calendar.DAY_OF_MONTH, 1)
        }
    }

    // ---- for the websites (Sites.kt)

    fun company(key: String): JsonObject? = companies.getAsJsonObject(key)

    fun collection(key: String, collection: String): List<JsonObject> = company(key)?.let { items(it, collection) } ?: listOf()

    fun scheduleList(key: String, params: Map<String, String>): List<JsonObject> =
        company(key)?.let { c -> items(c, "schedules").filter { matches(it, params) } } ?: listOf()

    /** The car with this plate or id and the run it is on now, with where it is. */
    fun carNow(key: String, idOrPlate: String): Triple<JsonObject, JsonObject, LatLng>? {
        val c = company(key) ?: return null
        val car = objects(c.get("cars")).firstOrNull { it.get("id").asString == idOrPlate || it.get("placa").asString == idOrPlate } ?: return null
        val run = currentRun(c, car) ?: return null
        return Triple(car, run, whereIs(c, run) ?: return null)
    }

    /** Every track of every company, as point lists (roads to snap to). */
    fun allTracks(): List<List<LatLng>> = companies.keySet().flatMap { key ->
        items(companies.getAsJsonObject(key), "tracks").flatMap { t ->
            (t.get("_legs") as? JsonObject)?.entrySet()?.map { leg ->
                leg.value.asJsonArray.map { LatLng(it.asJsonArray[0].asDouble, it.asJsonArray[1].asDouble) }
            } ?: listOf()
        }
    }

    companion object {
        /** Where the database tree keeps the backend's user and password. */
        val ACCESS = listOf("pro", "access")
        const val ACCESS_TTL = 60 * 60 * 1000L
        const val REFRESH_TTL = 30L * 24 * 60 * 60 * 1000
    }
}
