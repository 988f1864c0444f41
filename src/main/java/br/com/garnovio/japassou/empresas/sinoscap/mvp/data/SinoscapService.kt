/*
 * Retrofit definition of the GET endpoint whose deferred LineResponse SinoscapNetworkImpl awaits.
 */
package br.com.garnovio.japassou.empresas.sinoscap.mvp.data

import br.com.garnovio.japassou.data.network.responses.LineResponse
import kotlinx.coroutines.Deferred
import retrofit2.http.GET

interface SinoscapService {
    @GET("sinoscap/lines")
    fun linesAsync(): Deferred<LineResponse>
}
