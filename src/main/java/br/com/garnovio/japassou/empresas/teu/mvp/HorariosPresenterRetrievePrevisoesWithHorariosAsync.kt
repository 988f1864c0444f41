/*
 * Fetches cities and lines in parallel, refreshes predictions, then rebuilds horarios from
 * previsoes as Schedule entries whose hour holds minutes until arrival. The city name comes from
 * looking up linhas and then cidades, and falls back to an empty string. Any exception is
 * recorded, and its message, prefixed with a line break, is passed to the activity in every case.
 */
package br.com.garnovio.japassou.empresas.teu.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.extensions.insert
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.util.Consts
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

internal suspend fun HorariosPresenter.retrievePrevisoesWithHorariosAsync(scope: CoroutineScope)    {
    message = ""
    try {
        // Both loads start before either is awaited, so they run concurrently; awaiting both makes
        // linhas and cidades ready before predictions are mapped.
        val defCities = scope.async(Dispatchers.IO) { retrieveCidadesIfEmpty() }
        val defLines = scope.async(Dispatchers.IO) { retrieveLinhasIfEmpty() }

        defCities.await()
        defLines.await()

        withContext(Dispatchers.IO) {
            refreshPrevisoes()
        }

        horarios.clear()
        if (previsoes.isNotEmpty()) {
            val currentTime = System.currentTimeMillis()
            val year = Calendar.getInstance().get(Calendar.YEAR)
            // Calendar.MONTH is zero-based, hence the +1.
            val month = Calendar.getInstance().get(Calendar.MONTH) + 1
            val day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
            previsoes.forEach {
                val source = if (linhas.any { cit -> cit.id == it.sgLin }) linhas.first { cit -> cit.id == it.sgLin }.source else ""
                val city = if (cidades.any { lin -> lin.value == source }) cidades.first { lin -> lin.value == source }.text else ""
                // A "HH:mm" prediction is turned into minutes from now; otherwise only its digits are kept
                val min = if (it.prev.contains(":")) {
                    // The date uses today's fields, and the millisecond difference from now is
                    // divided by 60000 and truncated, e.g. 150000 ms ahead gives "2".
                    val date = "$year-$month-$day "+it.prev.replace("[^\\d]".toRegex(), "").insert(':', -2)+":00.000"
                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Consts.ptBR)
                    val parse: Date = sdf.parse(date)
                    ((parse.time - currentTime)/60000).toString()

                } else {
                    it.prev.replace("[^\\d]".toRegex(), "")
                }
                // Predictions already in the past give a negative count and are skipped.
                if (min.contains("-"))
                    return@forEach

                horarios.add(Schedule().apply {
                    company = app.currentCompany.name
                    city1 = city
                    apd = if (it.tpAcess == 10) "S" else "N"
                    abbr = it.apelidoLinha
                    signpost = it.apelidoLinha
                    hour = min
                    lineID = it.sgLin
                    info = it.numVeicGestor
                    track = it.codItinerario.toString()
                })
            }
        }

    } catch (e: Exception) {
        App().crashlytics.recordException(e)
        message = "<br>" + e.message
    } finally {
        // Runs on success and failure alike; an empty message means no error.
        activity?.updatePrevisoes(message)
    }
}
