/*
 * Converts values to and from JSON text, mostly through the shared kotlinx.serialization instance
 * json, while toJson and toJsonString use a new Gson each call.
 */
package br.com.garnovio.japassou.extensions

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * These are tolerant settings: unknown keys are skipped, unfit input values fall back to defaults,
 * defaults are always written, and quoting is relaxed.
 */
val json = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
    encodeDefaults = true
    isLenient = true
}

fun Any.toJson() = Gson().toJson(this)

inline fun <reified T> Gson.fromJson(json: String): T = this.fromJson(json, object: TypeToken<T>() {}.type)
/**
 * An empty string gives null instead of a parse error; other bad text still throws.
 */
inline fun <reified T> String.objectfy(): T? = if (this == "") null else json.decodeFromString<T?>(this)
inline fun <reified T> String.fromJson(): T? = objectfy<T>()
inline fun <reified T> T.stringfy() = if (this == null) "" else json.encodeToString(this)

fun Any.toJsonString(): String = toJson()
inline fun <reified T> T.encodeToJSON(): String = json.encodeToString(this)
/**
 * json() encodes a value as JSON text; on a text with a type argument it decodes it, as objectfy.
 */
inline fun <reified T> T.json(): String = json.encodeToString(this)
inline fun <reified T> String.json(): T? = objectfy<T>()
