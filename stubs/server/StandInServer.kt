/*
 * Stand-in for the outside servers the app reads and writes, which can't be had here:
 * - the Firebase Realtime Database, over REST, at the root models.Firebase reads
 *   (https://app-data.example/pro: Database.kt);
 * - the app's own backend at https://server.example/japassou/api/ (Backend.kt): Basic login
 *   against the tree's access, bearer tokens, and every path of the Retrofit services;
 * - the websites the live code contacts (Sites.kt): the Stadtbus and Transcal contact forms, the
 *   timetable PDFs the Sinoscap and Hamburguesa lines point at, the BuscaÔnibus results page, the
 *   Sogil site and vehicle service, the company pages the data links to, and Google's Roads
 *   (snapToRoads) and Directions calls.
 * Every answer is computed from the request and one small data set, stubs/server/data.json
 * (read relative to the working directory, the project root; -Dstandin.data=<file> overrides it).
 * It listens on 127.0.0.1:80 (HTTP) and 127.0.0.1:443 (TLS, with the key in
 * -Djavax.net.ssl.keyStore, default target/stand-in/server.p12); the JVM finds it through
 * -Djdk.net.hosts.file=stubs/server/hosts, which maps every host the app contacts to 127.0.0.1.
 * The HTTP/1.1 layer is its own, on plain sockets: the JDK's HttpServer turns away request lines
 * that Google's servers take, such as the raw "|" of the app's snapToRoads and Directions URLs.
 * start() and stop() are idempotent; start() loads the data afresh, so stop() + start() resets it.
 */
package server

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.BindException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandInServer {
    const val FIREBASE_HOST = "app-data.example"
    const val BACKEND_HOST = "server.example"
    const val BACKEND_PATH = "japassou/api"

    private var listeners = listOf<ServerSocket>()
    private val connections = ConcurrentHashMap.newKeySet<Socket>()
    private var pool: ExecutorService? = null
    private lateinit var database: Database
    private lateinit var backend: Backend
    private lateinit var sites: Sites

    @JvmStatic
    @Synchronized
    fun start() {
        if (listeners.isNotEmpty()) return
        val file = File(System.getProperty("standin.data") ?: "stubs/server/data.json")
        val data = JsonParser.parseString(file.readText(Charsets.UTF_8)).asJsonObject
        database = Database(data.getAsJsonObject("firebase"))
        backend = Backend(data.getAsJsonObject("backend"), database)
        sites = Sites(data, backend, database)
        val loopback = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))
        val opened = mutableListOf<Pair<ServerSocket, Boolean>>()
        try {
            bind { ServerSocket(80, 64, loopback) }?.let { opened += it to false }
            val tls = sslContext()
            if (tls == null) System.err.println("stand-in server: no key store (javax.net.ssl.keyStore), so no TLS on 443")
            else bind { tls.serverSocketFactory.createServerSocket(443, 64, loopback) }?.let { opened += it to true }
        } catch (e: Exception) {
            opened.forEach { it.first.close() }
            throw e
        }
        val workers = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-server").apply { isDaemon = true } }
        opened.forEach { (listener, secure) ->
            workers.execute {
                while (!listener.isClosed) {
                    val socket = try {
                        listener.accept()
                    } catch (e: Exception) {
                        break
                    }
                    connections += socket
                    workers.execute { serve(socket, secure) }
                }
            }
        }
        listeners = opened.map { it.first }
        pool = workers
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        listeners.forEach { it.close() }
        listeners = listOf()
        connections.forEach { runCatching { it.close() } }
        connections.clear()
        // A listener closed while its thread waits in accept() keeps the port until that thread
        // leaves, so the next start() could not bind it: wait for the threads.
        pool?.apply { shutdownNow(); awaitTermination(10, TimeUnit.SECONDS) }
        pool = null
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start()
        println("stand-in server on 127.0.0.1:80 and :443; hosts in ${System.getProperty("jdk.net.hosts.file") ?: "(no -Djdk.net.hosts.file)"}")
        Thread.currentThread().join()
    }

    /**
     * Another JVM (a parallel test run) may already serve the same stand-in on the port: then this
     * one leaves it to that server.
     */
    private fun <T> bind(create: () -> T): T? = try {
        create()
    } catch (e: BindException) {
        System.err.println("stand-in server: port in use (${e.message}); leaving it to the server already there")
        null
    }

    private fun sslContext(): SSLContext? {
        val path = System.getProperty("javax.net.ssl.keyStore") ?: "target/stand-in/server.p12"
        if (!File(path).isFile) return null
        val password = (System.getProperty("javax.net.ssl.keyStorePassword") ?: "standin").toCharArray()
        val store = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType") ?: "PKCS12")
        File(path).inputStream().use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    /** One connection: requests one after another (keep-alive) until the client closes it. */
    private fun serve(socket: Socket, secure: Boolean) {
        try {
            socket.soTimeout = 60_000
            val input = BufferedInputStream(socket.getInputStream())
            val output = BufferedOutputStream(socket.getOutputStream())
            while (true) {
                val call = Call.read(input, secure) ?: break
                handle(call)
                val keepAlive = !call.header("Connection").equals("close", ignoreCase = true) && call.version == "HTTP/1.1"
                call.write(output, keepAlive)
                if (!keepAlive) break
            }
        } catch (e: Exception) {
            // the client went away, or sent what isn't HTTP
        } finally {
            connections -= socket
            runCatching { socket.close() }
        }
    }

    private fun handle(call: Call) {
        try {
            when (call.host) {
                FIREBASE_HOST -> firebase(call)
                BACKEND_HOST ->
                    if (call.segments.take(2) == BACKEND_PATH.split("/")) backend.handle(call, call.segments.drop(2))
                    else call.json(404, """{"message":"not found"}""")
                else -> sites.handle(call)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            call.json(500, """{"error":${Json.gson.toJson(e.toString())}}""")
        }
    }

    /** Firebase REST: <path>.json reads and writes the tree; a node's page without .json is its faq. */
    private fun firebase(call: Call) {
        val last = call.path.lastOrNull() ?: ""
        if (!last.endsWith(".json")) {
            // A browser's view of a node (FAQActivity reads ROOT_BASE so): the node's faq text.
            val faq = database.get(call.path + "faq")
            if (call.method == "GET" && faq.isJsonPrimitive) call.html(200, faq.asString)
            else call.html(404, "<html><body><p>Not found</p></body></html>")
            return
        }
        val path = call.path.dropLast(1) + last.removeSuffix(".json")
        val node = path.filter { it.isNotEmpty() }
        if (node.any { k -> k.any { it in ".#$[]" } }) {
            call.json(400, """{"error":"Invalid path: Invalid token in path"}""")
            return
        }
        val body = if (call.method in listOf("PUT", "PATCH", "POST")) {
            try {
                Database.parse(call.body)
            } catch (e: Exception) {
                call.json(400, """{"error":"Invalid data; couldn't parse JSON object, array, or value."}""")
                return
            }
        } else null
        val answer: JsonElement = when (call.method) {
            "GET" -> database.get(node)
            "PUT" -> body!!.also { database.put(node, it) }
            "PATCH" -> (body as? JsonObject ?: run {
                call.json(400, """{"error":"Invalid data; couldn't parse JSON object."}""")
                return
            }).also { database.patch(node, it) }
            "POST" -> JsonObject().apply { addProperty("name", database.post(node, body!!)) }
            "DELETE" -> com.google.gson.JsonNull.INSTANCE.also { database.remove(node) }
            else -> {
                call.json(405, """{"error":"Method not allowed"}""")
                return
            }
        }
        if (call.query["print"] == "silent") call.send(204, "application/json", ByteArray(0))
        else call.json(200, Json.gson.toJson(answer))
    }
}

object Json {
    val gson = GsonBuilder().disableHtmlEscaping().serializeNulls().create()!!
}

/** One request: its host, decoded path segments, query, headers and body; and its answer. */
class Call private constructor(
    val version: String,
    requestMethod: String,
    target: String,
    private val headers: Map<String, String>,
    private val bytes: ByteArray,
    secure: Boolean,
) {
    // Firebase REST lets clients that can't send PATCH or DELETE post with an override header.
    val method: String = requestMethod.uppercase().let { if (it == "POST") header("X-HTTP-Method-Override")?.uppercase() ?: it else it }
    val host: String = (header("Host") ?: "").substringBefore(':').lowercase()
    private val rawPath = target.substringBefore('?').substringBefore('#')
    /** The path's segments, empty ones included ("a//b/" is a, "", b, ""), as Retrofit fills empty parameters. */
    val segments: List<String> = rawPath.removePrefix("/").split('/').map { decode(it) }
    val path: List<String> = segments.filter { it.isNotEmpty() }
    val query: Map<String, String> = parseForm(target.substringAfter('?', "").substringBefore('#'))
    val url: String = (if (secure) "https" else "http") + "://" + host + rawPath
    val body: String get() = bytes.toString(Charsets.UTF_8)

    private var status = 200
    private var contentType = "text/plain"
    private var answer = ByteArray(0)

    fun header(name: String): String? = headers[name.lowercase()]

    /** The body as an application/x-www-form-urlencoded form. */
    fun form(): Map<String, String> = parseForm(body)

    fun send(code: Int, contentType: String, bytes: ByteArray) {
        status = code
        this.contentType = contentType
        answer = bytes
    }

    fun json(code: Int, text: String) = send(code, "application/json; charset=utf-8", text.toByteArray(Charsets.UTF_8))

    fun html(code: Int, text: String) = send(code, "text/html; charset=utf-8", text.toByteArray(Charsets.UTF_8))

    fun write(output: java.io.OutputStream, keepAlive: Boolean) {
        val head = StringBuilder("HTTP/1.1 $status ${REASONS[status] ?: "Status"}\r\n")
        if (status != 204) head.append("Content-Type: $contentType\r\nContent-Length: ${answer.size}\r\n")
        head.append("Connection: ${if (keepAlive) "keep-alive" else "close"}\r\n\r\n")
        output.write(head.toString().toByteArray(Charsets.ISO_8859_1))
        if (status != 204 && method != "HEAD") output.write(answer)
        output.flush()
    }

    companion object {
        private val REASONS = mapOf(200 to "OK", 204 to "No Content", 400 to "Bad Request", 401 to "Unauthorized",
            403 to "Forbidden", 404 to "Not Found", 405 to "Method Not Allowed", 500 to "Internal Server Error")

        private fun decode(text: String): String = URLDecoder.decode(text.replace("+", "%2B"), "UTF-8")

        fun parseForm(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

        /** The next request on the connection, or null when the client has closed it. */
        fun read(input: InputStream, secure: Boolean): Call? {
            var line = readLine(input) ?: return null
            while (line.isEmpty()) line = readLine(input) ?: return null
            // Java's URL connection sends spaces and non-ASCII characters of a path raw (as UTF-8).
            val parts = line.split(' ').let { if (it.size > 3) listOf(it.first(), it.subList(1, it.size - 1).joinToString(" "), it.last()) else it }
            if (parts.size != 3) throw IllegalArgumentException("bad request line: $line")
            val headers = mutableMapOf<String, String>()
            while (true) {
                val h = readLine(input) ?: return null
                if (h.isEmpty()) break
                headers[h.substringBefore(':').trim().lowercase()] = h.substringAfter(':', "").trim()
            }
            val body = ByteArrayOutputStream()
            val length = headers["content-length"]?.toIntOrNull()
            if (headers["transfer-encoding"]?.contains("chunked", ignoreCase = true) == true) {
                while (true) {
                    val size = (readLine(input) ?: break).substringBefore(';').trim().toInt(16)
                    if (size == 0) {
                        while ((readLine(input) ?: "").isNotEmpty()) Unit
                        break
                    }
                    body.write(ByteArray(size).also { java.io.DataInputStream(input).readFully(it) })
                    readLine(input)
                }
            } else if (length != null) body.write(ByteArray(length).also { java.io.DataInputStream(input).readFully(it) })
            val target = parts[1].let { if (it.startsWith("http://") || it.startsWith("https://")) "/" + it.substringAfter("://").substringAfter('/', "") else it }
            return Call(parts[2], parts[0], target, headers, body.toByteArray(), secure)
        }

        private fun readLine(input: InputStream): String? {
            val line = ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                if (b == -1) return if (line.size() == 0) null else line.toByteArray().toString(Charsets.UTF_8)
                if (b == '\n'.code) return line.toByteArray().toString(Charsets.UTF_8).removeSuffix("\r")
                line.write(b)
            }
        }
    }
}
