// Stand-in for SlidingRootNav's com.yarolegovich.slidingrootnav.SlidingRootNav: the menu behind the content.
package com.yarolegovich.slidingrootnav

interface SlidingRootNav {
    val isMenuOpened: Boolean
    fun openMenu(animated: Boolean)
    fun closeMenu(animated: Boolean)
}
