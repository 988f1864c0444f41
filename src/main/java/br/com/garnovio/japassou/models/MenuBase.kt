/*
 * Describes one menu entry; id and icon default to -1 until assigned.
 */
package br.com.garnovio.japassou.models

data class MenuBase(
    var id: Int = -1,
    var icon: Int = -1,
    var title: String = ""
)
