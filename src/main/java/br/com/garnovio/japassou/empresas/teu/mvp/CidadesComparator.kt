/*
 * Sorts cities alphabetically by their text; every element compared must be a City, or the cast
 * throws.
 */
package br.com.garnovio.japassou.empresas.teu.mvp

import br.com.garnovio.japassou.models.backend.City

class CidadesComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int = compareValues((first as City).text, (second as City).text)
}
