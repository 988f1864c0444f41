/*
 * Holds cached entries keyed by string, with an error flag and version number.
 */
package br.com.garnovio.japassou.empresas.metroplan.models

import br.com.garnovio.japassou.models.CacheBase

class HorarioCache (var cache: MutableMap<String, CacheBase> = mutableMapOf(),
                    var error: Boolean = false,
                    var version: Int = 0)
