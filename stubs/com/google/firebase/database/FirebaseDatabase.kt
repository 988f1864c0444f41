// Stand-in for the Firebase Realtime Database SDK (firebase-database is not served, and the real one
// keeps a socket to Google's servers). A reference is a database URL; each write is handed on, in
// order, on a background thread, to that URL's REST endpoint (<url>.json): setValue is a PUT of the
// value as JSON (Gson: maps, strings, numbers, booleans, the app's model objects), setValue(null) a
// DELETE, as in the SDK where null removes the node. The app's REST reads then see what it wrote.
package com.google.firebase.database

import android.net.Uri
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.concurrent.Executors

class FirebaseDatabase private constructor() {
    fun getReferenceFromUrl(url: String) = DatabaseReference(url.trimEnd('/'))

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance
    }
}

class DatabaseReference internal constructor(private val url: String) {
    fun child(pathString: String) =
        DatabaseReference(url + pathString.split('/').filter { it.isNotEmpty() }.joinToString("") { "/" + Uri.encode(it) })

    fun setValue(value: Any?): Task<Void> = send(if (value == null) "DELETE" else "PUT", value?.let { gson.toJson(it) })

    private fun send(method: String, json: String?): Task<Void> {
        val result = TaskCompletionSource<Void>()
        writer.execute {
            try {
                val request = Request.Builder().url("$url.json").method(method, json?.toRequestBody(JSON)).build()
                http.newCall(request).execute().use { if (!it.isSuccessful) throw IOException("$method $url.json: HTTP ${it.code}") }
                result.setResult(null)
            } catch (e: Exception) {
                Log.w("FirebaseDatabase", "write failed", e)
                result.setException(e)
            }
        }
        return result.task
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        private val gson = Gson()
        private val http = OkHttpClient()
        private val writer = Executors.newSingleThreadExecutor { Thread(it, "FirebaseDatabase-writer").apply { isDaemon = true } }
    }
}
