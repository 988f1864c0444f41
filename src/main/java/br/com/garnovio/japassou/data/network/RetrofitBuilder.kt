package br.com.garnovio.japassou.data.network

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.data.network.interceptors.ConnectivityInterceptor
import br.com.garnovio.japassou.data.network.interceptors.TokenInterceptor
import br.com.garnovio.japassou.extensions.json

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

import retrofit2.Retrofit

/**
 * Retrofit for the app's backend: kotlinx-serialization bodies, Deferred calls, base URL from the
 * API urls read at start (App().api.urls.current).
 */
object RetrofitBuilder {

    /**
     * Fails at once with NoConnectivityException when the device is offline.
     */
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(ConnectivityInterceptor(App()))
            .build()
    }

    /**
     * Without authorization: for login and token refresh. Built on each read, so it always
     * points at the current base URL.
     */
    val retrofit: Retrofit
        get() = Retrofit.Builder()
            .baseUrl(App().api.urls.current)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .build()

    /**
     * Sends the access token saved at the time of each request.
     */
    val authorizationInterceptor = Interceptor { chain ->
        TokenInterceptor(TokenManager.retrieve().accessToken).intercept(chain)
    }

    /**
     * A service whose requests carry the access token and refresh it on 401/403.
     */
    fun <T> createServiceWithAuth(service: Class<T>): T =
        retrofit.newBuilder()
            .client(
                client.newBuilder()
                    .addInterceptor(authorizationInterceptor)
                    .authenticator(CustomAuthenticator())
                    .build()
            ).build()
            .create(service)

    inline fun <reified T> createServiceWithAuth(): T = createServiceWithAuth(T::class.java)
}
