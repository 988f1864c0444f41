package br.com.garnovio.japassou.extensions

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import androidx.core.text.HtmlCompat
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.Normalizer

/**
 * Upper and lower case; a null text gives "".
 */
fun String?.tuc(): String = this?.uppercase() ?: ""
fun String?.tlc(): String = this?.lowercase() ?: ""
@JvmName("tucOf") fun tuc(text: String?): String = text.tuc()
@JvmName("tlcOf") fun tlc(text: String?): String = text.tlc()

/**
 * MD5 of the UTF-8 bytes as 32 lower-case hex digits, as used in cache keys.
 */
fun String.md5(): String =
    MessageDigest.getInstance("MD5").digest(toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
@JvmName("md5Of") fun md5(text: String): String = text.md5()

fun String.asHtml(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)
@JvmName("asHtmlOf") fun asHtml(text: String): Spanned = text.asHtml()

/**
 * A colour text such as "#445a64" as a colour int.
 */
fun String.asColor(): Int = Color.parseColor(this)

fun String.asSpannableString(): SpannableString = SpannableString(this)

/**
 * Sets the text from the first occurrence of marker to the end in the given size: dp, or pixels
 * when size ends in "px". Without the marker the text is left as it is.
 */
fun CharSequence.font(marker: String, size: String): SpannableString {
    val spannable = SpannableString(this)
    val start = toString().indexOf(marker)
    if (start >= 0) {
        val px = size.endsWith("px")
        spannable.setSpan(AbsoluteSizeSpan(size.removeSuffix("px").toInt(), !px), start, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return spannable
}

/**
 * The text with the character at index replaced by c.
 */
fun String.charTo(index: Int, c: Char): String = substring(0, index) + c + substring(index + 1)

/**
 * The first length characters (all of a shorter text: Transcal's street search reads the textF of
 * an empty Service).
 */
fun String.mid(length: Int): String = take(length)

/**
 * The text with c inserted before index; a negative index counts from the end, so
 * "1530".insert(':', -2) gives "15:30".
 */
fun String.insert(c: Char, index: Int): String {
    val i = if (index < 0) length + index else index
    return substring(0, i) + c + substring(i)
}

/**
 * Milliseconds since midnight of an "HH:mm" (or "HH:mm:ss") time.
 */
private fun String.timeOfDay(): Long {
    val parts = trim().split(":")
    return parts[0].toInt().h() + parts[1].toInt().min()
}

/**
 * Whether this "HH:mm" time comes before the other.
 */
fun String.isBeforeTo(hour: String): Boolean = timeOfDay() < hour.timeOfDay()

/**
 * Whether this "HH:mm" time lies from before milliseconds ahead of hour to after milliseconds
 * past it.
 */
fun String.isNearTo(hour: String, before: Long, after: Long): Boolean =
    timeOfDay() in (hour.timeOfDay() - before)..(hour.timeOfDay() + after)

/**
 * This text, or other when this one is empty.
 */
infix fun String.elze(other: String): String = if (isNotEmpty()) this else other
@JvmName("elzeOf") fun elze(text: String, other: String): String = text elze other

fun String?.nullToEmpty(): String = this ?: ""

/**
 * A "from-to" text such as "10-50" as the range 10..50.
 */
fun String.toRange(): IntRange {
    val bounds = split("-")
    return bounds.first().trim().toInt()..bounds.last().trim().toInt()
}

/**
 * A phonetic key of the text for Portuguese names: accents dropped, letters that sound alike
 * written alike, vowels after the first letter of each word and repeated letters left out.
 */
fun String.metaphone(): String {
    var s = Normalizer.normalize(uppercase().replace("Ç", "S"), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")
    s = s.replace(Regex("[^A-Z0-9 ]"), " ")
    listOf("CH" to "X", "SH" to "X", "LH" to "L", "NH" to "N", "PH" to "F", "QU" to "K", "GU" to "G", "SS" to "S", "RR" to "R")
        .forEach { (from, to) -> s = s.replace(from, to) }
    s = s.replace(Regex("C(?=[EI])"), "S").replace(Regex("G(?=[EI])"), "J")
        .replace("C", "K").replace("Q", "K").replace("Z", "S").replace("W", "V").replace("Y", "I").replace("H", "")
    return s.split(" ").filter { it.isNotEmpty() }.joinToString(" ") { word ->
        (word.first() + word.drop(1).replace(Regex("[AEIOU]"), "")).replace(Regex("(.)\\1+"), "$1")
    }
}

/**
 * URL-encoded (UTF-8), for query parameters.
 */
fun String.encoded(): String = URLEncoder.encode(this, "UTF-8")

/**
 * Hidden texts are not decoded here: the text is given back as it is.
 */
fun String.deobfuscate(): String = this

inline fun <reified T> String.getJson(): T? = objectfy<T>()
