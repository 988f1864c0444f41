package br.com.garnovio.japassou.enums

/**
 * Whether a repository answer came from the local cache (HIT) or from the network (MISS).
 */
enum class CacheType {
    HIT,
    MISS
}
