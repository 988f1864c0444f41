// Part of the stand-in server (see StandInServer.kt): distances, positions along a polyline,
// Google's encoded polyline format, and the day and time helpers the answers are computed with.
package server

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

data class LatLng(val lat: Double, val lng: Double)

object Geo {
    /** Great-circle distance in metres. */
    fun distance(a: LatLng, b: LatLng): Double {
        val r = 6371000.0
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLng = Math.toRadians(b.lng - a.lng)
        val h = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLng / 2) * sin(dLng / 2)
        return 2 * r * atan2(sqrt(h), sqrt(1 - h))
    }

    fun length(path: List<LatLng>): Double = path.zipWithNext { a, b -> distance(a, b) }.sum()

    /** The point at the given fraction (0..1) of the path's length. */
    fun along(path: List<LatLng>, fraction: Double): LatLng {
        if (path.size < 2) return path.first()
        var left = length(path) * fraction.coerceIn(0.0, 1.0)
        for ((a, b) in path.zipWithNext()) {
            val d = distance(a, b)
            if (left <= d && d > 0) return LatLng(a.lat + (b.lat - a.lat) * left / d, a.lng + (b.lng - a.lng) * left / d)
            left -= d
        }
        return path.last()
    }

    /** The nearest point to p on the segment a-b (flat approximation, fine at city scale). */
    fun nearestOnSegment(p: LatLng, a: LatLng, b: LatLng): LatLng {
        val k = cos(Math.toRadians(p.lat))
        val dx = (b.lng - a.lng) * k
        val dy = b.lat - a.lat
        val len = dx * dx + dy * dy
        if (len == 0.0) return a
        val t = (((p.lng - a.lng) * k) * dx + (p.lat - a.lat) * dy) / len
        val c = t.coerceIn(0.0, 1.0)
        return LatLng(a.lat + dy * c, a.lng + (b.lng - a.lng) * c)
    }

    /** Google's encoded polyline algorithm (precision 1e5). */
    fun encode(path: List<LatLng>): String {
        val out = StringBuilder()
        var lastLat = 0L
        var lastLng = 0L
        for (p in path) {
            val lat = (p.lat * 1e5).roundToLong()
            val lng = (p.lng * 1e5).roundToLong()
            encodeValue(lat - lastLat, out)
            encodeValue(lng - lastLng, out)
            lastLat = lat
            lastLng = lng
        }
        return out.toString()
    }

    private fun encodeValue(value: Long, out: StringBuilder) {
        var v = if (value < 0) (value shl 1).inv() else value shl 1
        while (v >= 0x20) {
            out.append(((0x20 or (v and 0x1f).toInt()) + 63).toChar())
            v = v shr 5
        }
        out.append((v + 63).toInt().toChar())
    }

    /** "lat,lng" as a point, or null. */
    fun parse(text: String): LatLng? {
        val parts = text.split(",")
        if (parts.size != 2) return null
        val lat = parts[0].trim().toDoubleOrNull() ?: return null
        val lng = parts[1].trim().toDoubleOrNull() ?: return null
        return LatLng(lat, lng)
    }
}

/** Days and times as the app's backends write them. */
object Clock {
    val ptBR = Locale("pt", "BR")
    private val weekdays = arrayOf("DOM", "SEG", "TER", "QUA", "QUI", "SEX", "SAB")

    fun now(): Date = Date()

    fun format(date: Date, pattern: String): String = SimpleDateFormat(pattern, ptBR).format(date)

    /** Day type of a date: UTE (Monday to Friday), SAB or DOM. */
    fun dayType(date: Date): String = when (Calendar.getInstance().apply { time = date }.get(Calendar.DAY_OF_WEEK)) {
        Calendar.SATURDAY -> "SAB"
        Calendar.SUNDAY -> "DOM"
        else -> "UTE"
    }

    fun weekday(date: Date): String = weekdays[Calendar.getInstance().apply { time = date }.get(Calendar.DAY_OF_WEEK) - 1]

    /** A date written yyyy-MM-dd, dd-MM-yyyy, dd/MM/yyyy or yyyyMMdd, or null. */
    fun parseDate(text: String): Date? {
        val pattern = when {
            Regex("\\d{4}-\\d{2}-\\d{2}").matches(text) -> "yyyy-MM-dd"
            Regex("\\d{2}-\\d{2}-\\d{4}").matches(text) -> "dd-MM-yyyy"
            Regex("\\d{2}/\\d{2}/\\d{4}").matches(text) -> "dd/MM/yyyy"
            Regex("\\d{8}").matches(text) -> "yyyyMMdd"
            else -> return null
        }
        return SimpleDateFormat(pattern, ptBR).apply { isLenient = false }.runCatching { parse(text) }.getOrNull()
    }

    /** Minutes since midnight of "HH:mm". */
    fun minutes(hour: String): Int {
        val parts = hour.trim().split(":")
        return parts[0].toInt() * 60 + parts.getOrElse(1) { "0" }.toInt()
    }

    fun hour(minutes: Int): String {
        val m = ((minutes % 1440) + 1440) % 1440
        return "%02d:%02d".format(m / 60, m % 60)
    }

    fun minutesNow(): Int = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }

    /** Seconds since midnight, for positions that move between two refreshes. */
    fun secondsNow(): Int = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 3600 + it.get(Calendar.MINUTE) * 60 + it.get(Calendar.SECOND) }

    /** A stable number in 0 until n for a text (car numbers, seats, departures). */
    fun pick(text: String, n: Int): Int = abs(text.hashCode() % n)
}
