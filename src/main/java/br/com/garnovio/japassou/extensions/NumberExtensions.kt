package br.com.garnovio.japassou.extensions

import br.com.garnovio.japassou.util.Consts
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.random.Random

/**
 * Seconds, minutes and hours in milliseconds.
 */
fun Int.sec(): Long = this * 1000L
fun Int.min(): Long = this * 60 * 1000L
fun Int.h(): Long = this * 60 * 60 * 1000L
@JvmName("minOf") fun min(value: Int): Long = value.min()

/**
 * dp in whole pixels, through Float.dp()/dpToPx().
 */
fun Int.dp(): Int = toFloat().dp().toInt()
val Int.dp: Int
    get() = dp()
@JvmName("dpOf") fun dp(value: Int): Int = value.dp()
fun Int.dpToPx(): Int = toFloat().dpToPx().toInt()

/**
 * The number padded by a pattern of a side and a fill: "<00" fills with "0" on the left up to two
 * characters, ">00" on the right.
 */
fun Int.pad(pattern: String): String {
    val width = pattern.length - 1
    return if (pattern[0] == '>') toString().padEnd(width, pattern[1]) else toString().padStart(width, pattern[1])
}

/**
 * A random number of the range, both ends included.
 */
fun IntRange.random(): Int = Random.nextInt(first, last + 1)

/**
 * A price in Brazilian currency, e.g. "R$ 4,50".
 */
fun Double.asCoin(): String = NumberFormat.getCurrencyInstance(Consts.ptBR).format(this)

fun Long.asDate(): Date = Date(this)

fun Long.asDateString(pattern: String): String = SimpleDateFormat(pattern, Consts.ptBR).format(Date(this))
