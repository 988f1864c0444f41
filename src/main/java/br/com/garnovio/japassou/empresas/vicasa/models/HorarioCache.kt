/*
 * Pairs a mutable string-keyed map of CacheBase entries with an error flag.
 */
package br.com.garnovio.japassou.empresas.vicasa.models

import br.com.garnovio.japassou.models.CacheBase

class HorarioCache (var cache: MutableMap<String, CacheBase> = mutableMapOf(), var error: Boolean = false)
