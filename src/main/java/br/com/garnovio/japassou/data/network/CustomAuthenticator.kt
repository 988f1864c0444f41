/*
 * Refreshes the session when a call is rejected. On a 401 or 403 response it reads the stored
 * refresh token from TokenManager, calls the refresh endpoint synchronously through an AuthService
 * made by RetrofitBuilder, saves the new tokens and retries the original request with a Bearer
 * header. Returning null makes OkHttp stop and hand back the failed response.
 */
package br.com.garnovio.japassou.data.network

import android.util.Log

import br.com.garnovio.japassou.data.network.services.AuthService

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

object CustomAuthenticator : Authenticator {
    operator fun invoke() = this

    override fun authenticate(route: Route?, response: Response): Request? {

        var accessToken = ""
        val tokens = TokenManager.retrieve()
        try {
            // Other status codes are not authentication failures, so no retry is attempted.
            if (response.code != 401 && response.code != 403) return null
            val authService = RetrofitBuilder.retrofit.create(AuthService::class.java)

            // prepara Params
            val  refreshParams = HashMap<String, String>()
            refreshParams.put("refreshToken", tokens.refreshToken)

            val fresh = authService.refreshToken(refreshParams).execute()

            if (fresh.isSuccessful) {
                val res = fresh.body() as Tokens
                accessToken = res.accessToken
                TokenManager.save(res)
            } else {
                return null // retorno null igual AUTHENTICATION_FAILED
            }
        } catch (error : Exception) {
            Log.d("ERROR", "onResponse: $error")
        }
        // If the refresh failed or threw, accessToken is still empty and null ends the retry.
        return if (accessToken != "") response.request.newBuilder()
                .header("Authorization",  "Bearer $accessToken")
                .build()
        else null
    }

    private fun responseCount(response: Response): Int {
        while (true) {
            response == response.priorResponse
        }
    }
}
