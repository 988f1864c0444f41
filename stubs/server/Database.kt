// Part of the stand-in server (see StandInServer.kt): the Firebase Realtime Database over REST.
// The tree lives in memory, loaded from the data file's "firebase" object. GET <path>.json answers
// the subtree or null; PUT replaces it, PATCH merges children into it, POST adds a child under a
// new push key ({"name": key}), DELETE removes it. As in Firebase, nodes are kept as objects,
// empty nodes vanish, keys come out in Firebase's order (integer keys first) and an object whose
// keys are mostly the indexes 0..n comes out as an array.
package server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.atomic.AtomicInteger

class Database(tree: JsonObject) {
    private val root: JsonObject = normalize(tree) as? JsonObject ?: JsonObject()
    private val pushes = AtomicInteger()

    @Synchronized
    fun get(path: List<String>): JsonElement {
        var node: JsonElement = root
        for (key in path) node = (node as? JsonObject)?.get(key) ?: return JsonNull.INSTANCE
        return render(node)
    }

    @Synchronized
    fun put(path: List<String>, value: JsonElement) {
        val v = normalize(value)
        if (path.isEmpty()) {
            root.entrySet().map { it.key }.forEach { root.remove(it) }
            (v as? JsonObject)?.entrySet()?.forEach { root.add(it.key, it.value) }
            return
        }
        if (v == null) {
            remove(path)
            return
        }
        var node = root
        for (key in path.dropLast(1)) {
            val child = node.get(key)
            node = if (child is JsonObject) child else JsonObject().also { node.add(key, it) }
        }
        node.add(path.last(), v)
    }

    @Synchronized
    fun patch(path: List<String>, children: JsonObject) {
        children.entrySet().forEach { put(path + it.key, it.value) }
    }

    /** Adds the value under a new key, time-ordered like Firebase push ids, and answers that key. */
    @Synchronized
    fun post(path: List<String>, value: JsonElement): String {
        val key = "-" + java.lang.Long.toString(System.currentTimeMillis(), 36).padStart(10, '0') +
                pushes.incrementAndGet().toString(36).padStart(9, '0')
        put(path + key, value)
        return key
    }

    @Synchronized
    fun remove(path: List<String>) {
        if (path.isEmpty()) {
            put(path, JsonObject())
            return
        }
        val parents = mutableListOf(root)
        for (key in path.dropLast(1)) parents += parents.last().get(key) as? JsonObject ?: return
        parents.last().remove(path.last())
        // Firebase keeps no empty node: drop the parents the removal left empty.
        for (i in parents.size - 1 downTo 1) {
            if (parents[i].size() > 0) break
            parents[i - 1].remove(path[i - 1])
        }
    }

    companion object {
        fun parse(text: String): JsonElement = if (text.isBlank()) JsonNull.INSTANCE else JsonParser.parseString(text)

        /** Stored form: arrays become objects keyed by index, nulls and empty objects disappear. */
        private fun normalize(value: JsonElement?): JsonElement? = when {
            value == null || value.isJsonNull -> null
            value is JsonArray -> JsonObject().also { o ->
                value.forEachIndexed { i, e -> normalize(e)?.let { o.add(i.toString(), it) } }
            }.takeIf { it.size() > 0 }
            value is JsonObject -> JsonObject().also { o ->
                value.entrySet().forEach { (k, e) -> normalize(e)?.let { o.add(k, it) } }
            }.takeIf { it.size() > 0 }
            else -> value
        }

        /** Answer form: Firebase key order, and arrays for objects keyed mostly by 0..n. */
        private fun render(value: JsonElement): JsonElement {
            if (value !is JsonObject) return value
            val keys = value.keySet().sortedWith(compareBy<String>({ it.toIntOrNull() == null }, { it.toIntOrNull() ?: 0 }, { it }))
            val indexes = keys.mapNotNull { k -> k.toIntOrNull()?.takeIf { it >= 0 && k == it.toString() } }
            if (indexes.size == keys.size && keys.isNotEmpty() && indexes.max() < 2 * keys.size) {
                return JsonArray().also { a ->
                    for (i in 0..indexes.max()) a.add(value.get(i.toString())?.let { render(it) } ?: JsonNull.INSTANCE)
                }
            }
            return JsonObject().also { o -> keys.forEach { o.add(it, render(value.get(it))) } }
        }
    }
}
