package br.com.garnovio.japassou.data.network.interceptors

import android.content.Context
import android.net.ConnectivityManager

import br.com.garnovio.japassou.internal.NoConnectivityException

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Connectivity Interceptor
 * - valida se o app esta online ou offline
 */
class ConnectivityInterceptor(context: Context) : Interceptor {
    /**
     * This keeps the application context, so no Activity is held by the interceptor.
     */
    private val appContext: Context = context.applicationContext

    override fun intercept(chain: Interceptor.Chain): Response {
        // This fails before any network call, so callers can catch NoConnectivityException
        // instead.
        if (!isOnline()) {
            throw NoConnectivityException()
        }
        return chain.proceed(chain.request())
    }

    /**
     * Verifica se o app esta online
     * valida se o acesso a rede esta disponivel
     */
    @Suppress("DEPRECATION")
    private fun isOnline(): Boolean {
        val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        // No active network counts as offline.
        return networkInfo != null && networkInfo.isConnected
    }
}
