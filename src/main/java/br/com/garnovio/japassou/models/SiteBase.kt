/*
 * Wraps one OkHttp client that fetches URLs as text with GET or POST, sharing a single cookie
 * store across every call made through the same instance. Each call blocks until the response
 * arrives and decodes the whole body with the caller's charset. A non-200 status, a missing body
 * or a thrown exception all return an empty string instead of an error, so callers cannot tell a
 * failure from an empty page.
 */
package br.com.garnovio.japassou.models

import br.com.garnovio.japassou.app.App
import java.net.CookieManager
import java.net.CookiePolicy
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionSpec
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.ResponseBody

open class SiteBase {
    var client: OkHttpClient

    /**
     * The cookie jar is built once here, so cookies set by one response are sent with later
     * requests from this instance.
     */
    init {
        val cookieManager = CookieManager()
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
        client = OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).connectTimeout(60, TimeUnit.SECONDS)
            .cookieJar(JavaNetCookieJar(cookieManager)).connectionSpecs(
                arrayListOf(
                    ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS,
                    ConnectionSpec.CLEARTEXT, ConnectionSpec.RESTRICTED_TLS
                )
            ).build()
    }

    /**
     * Open so subclasses can replace fetching. execute() is synchronous, so the calling thread
     * waits up to the 60-second timeouts.
     */
    open fun get(url: String, encoding: Charset = Charsets.UTF_8): String {
        var responseBodyString = ""
        val request = Request.Builder().url(url).get()
            .build()
        try {
            val response = client.newCall(request).execute()
            val responseBody: ResponseBody?

            if (response.code == 200) {
                responseBody = response.body
                if (responseBody != null) {
                    // The full body is read into memory before decoding, so a page that is not
                    // UTF-8 needs its charset passed in.
                    responseBodyString =
                        (responseBody.byteStream().readBytes().toString(encoding))
                    responseBody.close()
                }
            }
            response.close()
        } catch (ex: Exception) {
            App().crashlytics.recordException(ex)
            ex.printStackTrace()
        }

        return responseBodyString
    }

    fun post(
        url: String,
        body: RequestBody,
        encoding: Charset = Charsets.UTF_8,
        withJsonHeader: Boolean = false,
        contentType: String = ""
    ): String {
        val request = Request.Builder().url(url)
            .post(body)
        if (withJsonHeader) request.addHeader("content-type", "application/json; charset=utf-8")
        var response = ""
        // An empty contentType means no extra header is added.
        if (contentType != "") request.addHeader("Content-Type", contentType)
        try {
            val result = client.newCall(request.build()).execute()
            if (result.code == 200) {
                val responseBody = result.body
                if (responseBody != null) {
                    response = (responseBody.byteStream().readBytes().toString(encoding))
                    responseBody.close()
                }
            }
            result.close()
        } catch (ex: Exception) {
            ex.printStackTrace()
            App().crashlytics.recordException(ex)
        }

        return response
    }
}
