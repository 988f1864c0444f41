/*
 * Adds a Bearer Authorization header with the token given at construction to each request.
 * Requests are left unchanged when they carry a No-Authentication header or when that token is
 * empty.
 */
package br.com.garnovio.japassou.data.network.interceptors

import okhttp3.Interceptor
import okhttp3.Response

class TokenInterceptor(private val token: String = "") : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        if (request.header("No-Authentication") != null || token.isEmpty()) {
            return chain.proceed(request)
        }

        val newRequest = request.newBuilder()
            .addHeader("Authorization", "Bearer $token")
            .build()

        return chain.proceed(newRequest)
    }
}
