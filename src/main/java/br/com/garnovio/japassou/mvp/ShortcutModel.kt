/*
 * Shortcut model bound to a ShortcutPresenter, where retrieveShortcuts builds and returns a new,
 * empty mutable list on every call.
 */
package br.com.garnovio.japassou.mvp

import br.com.garnovio.japassou.bases.BaseModel
import br.com.garnovio.japassou.models.Shortcut
import br.com.garnovio.japassou.models.Site

class ShortcutModel(private val presenter: ShortcutPresenter) : BaseModel {

    override var result = ""
    private val site: Site = Site()

    fun retrieveShortcuts(): List<Shortcut> {
       return mutableListOf<Shortcut>()
    }

}
