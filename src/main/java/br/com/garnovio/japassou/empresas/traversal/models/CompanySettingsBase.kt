/*
 * Base for per-company UI settings: resource IDs start at -1 and loading at false, and subclasses
 * may override the empty load().
 */
package br.com.garnovio.japassou.empresas.traversal.models

import com.google.gson.Gson

open class CompanySettingsBase {
    var loading = false
    var themeID: Int = -1
    var statusBarColorID: Int = -1
    var layoutID = -1
    var toolbarColorID: Int = -1

    override fun toString(): String {
        return Gson().toJson(this)
    }

    open fun load() {
    }
}
