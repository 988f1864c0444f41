package br.com.garnovio.japassou.extensions

import java.net.URL

/**
 * Blocking HTTP GET of this URL, giving the body as text (UTF-8), or "" when the request fails.
 * Call it off the main thread.
 */
fun String.openUrl(): String =
    try {
        URL(this).readText()
    } catch (e: Exception) {
        ""
    }
@JvmName("openUrlOf") fun openUrl(url: String): String = url.openUrl()
