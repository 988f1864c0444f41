/*
 * Retrofit declaration of the tickets endpoint, whose Deferred response CatsulNetworkImpl awaits.
 */
package br.com.garnovio.japassou.empresas.catsul.mvp.data

import br.com.garnovio.japassou.data.network.responses.TicketResponse
import kotlinx.coroutines.Deferred
import retrofit2.http.GET

interface CatsulService {
    @GET("catsul/tickets")
    fun ticketsAsync(): Deferred<TicketResponse>
}
