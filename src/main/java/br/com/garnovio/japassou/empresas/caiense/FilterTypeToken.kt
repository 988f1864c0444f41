/*
 * Gson type token for decoding JSON into a string-to-string map.
 */
package br.com.garnovio.japassou.empresas.caiense

import com.google.gson.reflect.TypeToken

class FilterTypeToken : TypeToken<Map<String, String>>()
