/*
 * Orders values by their Line text, with null text first; an argument that is not a Line throws
 * ClassCastException.
 */
package br.com.garnovio.japassou.empresas.teu.mvp

import br.com.garnovio.japassou.models.backend.Line
import kotlin.comparisons.compareValues

class HorariosPresenterRetrieveLinhasAsync1InvokeSuspendInlinedSortBy1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as Line).text, (b as Line).text)
}
