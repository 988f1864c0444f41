/*
 * Retrofit interface whose GET to hamburguesa/lines returns a Deferred that the network
 * implementation awaits.
 */
package br.com.garnovio.japassou.empresas.hamburguesa.mvp.data

import br.com.garnovio.japassou.data.network.responses.LineResponse
import kotlinx.coroutines.Deferred
import retrofit2.http.GET

interface HamburguesaService {
    @GET("hamburguesa/lines")
    fun linesAsync(): Deferred<LineResponse>
}
