/*
 * Gson type token for reading a JSON object as a string-to-string map.
 */
package br.com.garnovio.japassou.empresas.feitoria

import com.google.gson.reflect.TypeToken

class FilterTypeToken : TypeToken<Map<String, String>>()
