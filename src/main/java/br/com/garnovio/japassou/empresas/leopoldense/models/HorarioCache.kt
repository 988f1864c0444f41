/*
 * Holds cached schedule entries keyed by string, plus an error flag.
 */
package br.com.garnovio.japassou.empresas.leopoldense.models

import br.com.garnovio.japassou.models.CacheBase

class HorarioCache(
        var cache: MutableMap<String, CacheBase> = mutableMapOf(),
        var error: Boolean = false)
