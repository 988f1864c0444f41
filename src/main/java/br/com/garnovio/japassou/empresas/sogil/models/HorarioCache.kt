/*
 * Pairs cached entries keyed by string with an error flag.
 */
package br.com.garnovio.japassou.empresas.sogil.models

import br.com.garnovio.japassou.models.CacheBase

class HorarioCache(
    var cache: Map<String, CacheBase> = mutableMapOf(),
    var error: Boolean = false
)
