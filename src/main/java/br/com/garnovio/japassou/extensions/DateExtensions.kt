/*
 * Date helpers built on a fresh default-zone Calendar per call, with pt-BR formatting from Consts.
 */
package br.com.garnovio.japassou.extensions

import br.com.garnovio.japassou.util.Consts
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * A new Calendar each time, so no calls share mutable state.
 */
private fun Date.calendar(): Calendar = Calendar.getInstance().also { it.time = this }

/**
 * Passing the month's end rolls the month, e.g. Jan 30 plus 3 days gives Feb 2.
 */
fun Date.addDays(days: Int): Date = calendar().apply { add(Calendar.DAY_OF_MONTH, days) }.time

fun Date.asMillis(): Long = time

fun Date.asString(pattern: String): String = SimpleDateFormat(pattern, Consts.ptBR).format(this)

/**
 * Day of the month, month (1 to 12) and year.
 */
fun Date.day(): Int = calendar().get(Calendar.DAY_OF_MONTH)
/**
 * Calendar.MONTH counts from 0, so January gives 1.
 */
fun Date.month(): Int = calendar().get(Calendar.MONTH) + 1
fun Date.year(): Int = calendar().get(Calendar.YEAR)

/**
 * A date written "dd/MM/yyyy HH:mm:ss" (Consts.FULL_DATE_FORMAT).
 */
fun String.asDate(): Date = SimpleDateFormat(Consts.FULL_DATE_FORMAT, Consts.ptBR).parse(this)!!
