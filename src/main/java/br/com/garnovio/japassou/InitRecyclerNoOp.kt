/*
 * Function object that accepts a CompanyBase and performs no action.
 */
package br.com.garnovio.japassou

import br.com.garnovio.japassou.models.CompanyBase

object InitRecyclerNoOp : (CompanyBase) -> Unit {

    override fun invoke(company: CompanyBase) {
        // no-ops
    }

}
