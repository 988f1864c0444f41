/*
 * Shared RecyclerView adapter base: fixed view-type codes for four row kinds and an abstract
 * string lookup returning an Int.
 */
package br.com.garnovio.japassou.interfaces

import androidx.recyclerview.widget.RecyclerView

abstract class Adapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {
    
    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ITEM = 1
        const val TYPE_FOOTER = 2
        const val TYPE_TITLE = 3
    }
    
    abstract fun find(query: String): Int
}
