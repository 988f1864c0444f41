/*
 * Loads the list of lines through the model and downloads the timetable PDF for the selected line
 * into the public Downloads folder. Each job does its blocking work on the IO dispatcher. On
 * failure it records the exception and stores the text in message. The activity is then always
 * notified, so it can read the presenter's state.
 */
package br.com.garnovio.japassou.empresas.hamburguesa.mvp

import android.os.Environment
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BasePresenter
import br.com.garnovio.japassou.empresas.sinoscap.models.Site
import br.com.garnovio.japassou.models.backend.Line
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

class HorariosPresenter: BasePresenter(){

    // region Variaveis
    private var model = HorariosModel(this)

    /**
     * Its value is the download URL, so set it before calling retrieveHorarios.
     */
    var linha = Line()

    var linhas: MutableList<Line> = ArrayList()

    var message = ""

    var horariosPath = ""
    //endregion

    //region Methods
    fun retrieveLinhas() = launch {
        try {
            withContext(Dispatchers.IO) {
                model.retrieveLines()
            }
        } catch (e: Exception) {

            App.invoke().crashlytics.recordException(e)

            message = "<br>${e.message}"

        } finally {

            activity?.updateLinhas()

        }
    }

    fun retrieveHorarios() = launch {
        try {
            var file: FileOutputStream
            val site = Site()
            // Cleared first so that a non-200 response or a missing body leaves the path empty.
            horariosPath = ""
            withContext(Dispatchers.IO) {
                val request = Request.Builder()
                    .url(linha.value)
                    .build()

                val response = site.client.newCall(request).execute()

                if (response.code == 200) {
                    val responseBody = response.body

                    if (responseBody != null) {

                        horariosPath =
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                .toString() + "/jpm_hamburguesa.pdf"

                        file = FileOutputStream(horariosPath)
                        // use closes the stream even if write throws; bytes() reads the whole body
                        // into memory first.
                        file.use { it.write(responseBody.bytes()) }

                        responseBody.close()

                    }

                }
                response.close()
            }

        } catch (e: Exception) {

            App.invoke().crashlytics.recordException(e)

            // Reset because the path may already have been set before the write failed.
            horariosPath = ""

            message = "<br>${e.message}"

        } finally {

            // Runs after both success and failure.
            activity?.updateHorarios()

        }
    }
    //endregion
}
