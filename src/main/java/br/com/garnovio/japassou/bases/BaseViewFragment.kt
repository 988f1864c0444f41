/*
 * The fragment counterpart, with three empty update callbacks for subclasses to override.
 */
package br.com.garnovio.japassou.bases

import br.com.garnovio.japassou.ParentFragment

open class BaseViewFragment: ParentFragment() {
    open fun updateTickets() {}
    open fun updateCompanies() {}
    open fun updateShortcuts() {}
}
