/*
 * Declares Retrofit calls for logging in and refreshing tokens. Login returns a coroutine
 * Deferred, while refresh returns a Call that the caller executes or enqueues.
 */
package br.com.garnovio.japassou.data.network.services

import br.com.garnovio.japassou.data.network.Tokens

import java.util.HashMap

import kotlinx.coroutines.Deferred

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface AuthService {
    @POST("auth/login")
    fun loginAsync(@Header("Authorization") basicAuth: String): Deferred<Tokens?>

    @POST("auth/refresh_token")
    fun refreshToken(@Body body: HashMap<String, String>): Call<Tokens>

}
