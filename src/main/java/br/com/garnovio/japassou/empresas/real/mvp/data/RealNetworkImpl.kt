/*
 * Calls the company's Retrofit endpoints and re-encodes each response's result field into a JSON
 * string with the shared json instance. Every method awaits its Deferred call, then encodes the
 * result when it is non-null and otherwise returns an empty string.
 */
package br.com.garnovio.japassou.empresas.real.mvp.data

import br.com.garnovio.japassou.data.network.CustomAuthenticator
import br.com.garnovio.japassou.data.network.RetrofitBuilder
import br.com.garnovio.japassou.extensions.json
import kotlinx.serialization.encodeToString

class RealNetworkImpl: RealNetwork {

    /**
     * Derives new builders from the shared Retrofit and OkHttp instances, so the authorization
     * interceptor and the authenticator are added to this service's client without changing the
     * base client.
     */
    private val service = RetrofitBuilder.run {
        retrofit.newBuilder()
            .client(
                client.newBuilder()
                    .addInterceptor(authorizationInterceptor)
                    .authenticator(CustomAuthenticator())
                    .build()
            ).build()
    }.create(RealService::class.java)

    override suspend fun fetchLines(): String {

        // await suspends until the call completes, and any exception from the call surfaces here
        // to the caller.
        val linesList = service.linesAsync().await().result
        var data = ""

        linesList?.let {
            data = json.encodeToString(it)
        }

        return data
    }

    override suspend fun fetchDays(): String {

        val daysList = service.daysAsync().await().result
        var data = ""

        daysList?.let {
            data = json.encodeToString(it)
        }

        return data
    }

    override suspend fun fetchSchedules(lineID: String, dayID: String): String {

        val schedulesList = service.schedulesAsync(lineID, dayID).await().result
        var data = ""

        schedulesList?.let {
            data = json.encodeToString(it)
        }

        return data
    }

    override suspend fun fetchRoutes(lineID: String, dayID: String): String {

        val routeList = service.routesAsync(lineID, dayID).await().result
        var data = ""

        routeList?.let {
            data = json.encodeToString(it)
        }

        return data
    }



}
