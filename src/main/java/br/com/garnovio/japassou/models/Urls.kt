package br.com.garnovio.japassou.models

import kotlinx.serialization.Serializable

@Serializable
class Urls(
    var active: Int = 0,
    var list: MutableList<String> = mutableListOf()
) {
    // Falls back to the default server when the active index is invalid
    val current: String
        get() {
            // An empty list or an active index outside 0 until list.size throws here. For example,
            // active = 2 with two entries falls back to the default.
            try {
                return list[active]
            } catch (ex: Exception) {
                return "https://server.example/japassou/api/"
            }
        }
}
