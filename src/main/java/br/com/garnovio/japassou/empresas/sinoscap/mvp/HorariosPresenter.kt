/*
 * Loads the list of lines and downloads the timetable PDF of the selected line, doing the network
 * work on the IO dispatcher and reporting the result to the activity. Both coroutines clear
 * message first, record any exception with crashlytics and put its text in message, and call the
 * activity in finally, so the activity is notified whether the call succeeds or fails. linha must
 * be set before retrieveHorarios is called, and horariosPath holds that call's result.
 */
package br.com.garnovio.japassou.empresas.sinoscap.mvp

import android.os.Environment
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BasePresenter
import br.com.garnovio.japassou.empresas.sinoscap.models.Site
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.backend.Line
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Classe apresentadora
 * Faz o controle das ações entre a activity e o modelo.
 */
class HorariosPresenter : BasePresenter() {

    private var model = HorariosModel(this)

    /**
     * Its value is used as the download URL and its text builds the PDF file name.
     */
    var linha = Line()

    /**
     * Stays empty unless a 200 response with a body was written to disk.
     */
    var horariosPath: String = ""

    var linhas: MutableList<Line> = mutableListOf()

    var message = ""

    /**
     * Recebe a lista de linhas existentes.
     */
    fun retrieveLinhas() = launch {
        message = ""
        try {
            withContext(Dispatchers.IO) {
                model.retrieveLinhas()
            }
            // Sorting is skipped for zero or one entry, where the order cannot change.
            if (linhas.size > 1) {
                linhas.sortBy { it.text }
            }
        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            // The leading break tag means the activity gets a non-empty message only on failure.
            message = "<br>${e.message}"
        } finally {
            activity?.updateLinhas(message)
        }
    }

    /**
     * Receber o PDF de horários da linha selecionada.
     */
    fun retrieveHorarios() = launch {
        message = ""
        try {

            val site = Site()
            // Cleared before the request so a previous line's path does not survive a failed
            // download.
            horariosPath = ""

            withContext(Dispatchers.IO) {

                val request: Request = Request.Builder()
                        .url(linha.value)
                        .build()

                val response = site.client.newCall(request).execute()

                // Only a 200 response writes the file. Other codes leave horariosPath empty and
                // message unchanged.
                if (response.code == 200) {

                    val responseBody = response.body

                    if (responseBody != null) {

                        // The file name is the line text with spaces removed and then passed
                        // through tuc, saved in the public Downloads folder.
                        horariosPath =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                            .toString() +
                                "/jpm_sinoscap_${linha.text.replace(" ", "").tuc()}.pdf"

                        val outPut = FileOutputStream(horariosPath)

                        outPut.use { it.write(responseBody.bytes()) }

                        responseBody.close()

                    }

                }
                response.close()

            }

        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)
            // Cleared so the activity is never given a path to a file that may be only partly
            // written.
            horariosPath = ""
            message = "<br>${e.message}"
        } finally {
            activity?.updateHorarios(message)
        }
    }

}
