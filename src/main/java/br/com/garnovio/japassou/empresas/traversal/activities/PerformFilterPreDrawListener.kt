/*
 * On the next pre-draw of the holder's list, clicks the row at the holder's position and then
 * unregisters itself. An exception returns false, which cancels that draw pass.
 */
package br.com.garnovio.japassou.empresas.traversal.activities

import android.view.ViewTreeObserver

class FilterViewHolderPreDrawListener(private val viewHolder: CompanyBaseActivity.FilterViewHolder) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        return try {
            viewHolder.list?.findViewHolderForAdapterPosition(viewHolder.position)?.itemView?.performClick()
            viewHolder.list?.viewTreeObserver?.removeOnPreDrawListener(this)
            true
        } catch (e: Exception) {
            false
        }
    }
}
