/*
 * Loads shortcuts from app settings, sorts them by description and asks the attached activity, if
 * there is one, to redraw them.
 */
package br.com.garnovio.japassou.mvp

import br.com.garnovio.japassou.bases.BasePresenter
import br.com.garnovio.japassou.models.Shortcut

class ShortcutPresenter : BasePresenter() {

    private var model = ShortcutModel(this)
    var shortcut:Shortcut = Shortcut()
    var shortcuts:MutableList<Shortcut> = mutableListOf()



    fun retrieveShortcuts() {

        shortcuts = app.settings.shortcuts

        // Lists of zero or one item are left unsorted.
        if (shortcuts.size > 1)
            shortcuts.sortBy { it.description }

        activity?.updateShortcuts()

    }

    fun sortShortcuts() {

    }


}
