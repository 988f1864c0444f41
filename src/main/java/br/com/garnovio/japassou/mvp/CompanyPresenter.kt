/*
 * Loads companies and their ticket prices off the main thread through the model, stores them in
 * shared app state, then hides progress on the UI thread and tells any attached fragment or
 * activity to refresh. Companies are ordered with favorites first, then by name.
 */
package br.com.garnovio.japassou.mvp

import br.com.garnovio.japassou.bases.BasePresenter
import br.com.garnovio.japassou.models.CompanyBase
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class CompanyPresenter : BasePresenter() {
    internal var model = CompanyModel(this)
    var company = CompanyBase()
    var companies = mutableListOf<CompanyBase>()

    fun retrieveCompanies() {
        doAsync {
            // A thrown exception becomes an empty list, so the UI block still runs and shows the
            // no-companies warning.
            val list = try {
                model.retrieveCompanies(app.firebase.ROOT_BASE)
            } catch (e: Exception) {
                mutableListOf<CompanyBase>()
            }
            // On an empty result, app.companies keeps its previous contents.
            if (list.isNotEmpty()) {
                list.forEach {
                    // Favorite flags are set before sorting so the comparator can use them.
                    it.favorite = app.settings.favorities.contains(it.name)
                }
                // Inactive companies are dropped. Then favorites come first, by name. Example:
                // Zeta (favorite), Alfa and Beta (favorite) sort as Beta, Zeta, Alfa.
                app.companies = list
                        .filter { it.active }
                        .sortedWith(compareByDescending<CompanyBase> { it.favorite }
                                .thenBy { it.name })
                        .toMutableList()
            }
            uiThread {
                // Either reference may be null, and each is used only through safe calls.
                val f = fragment
                val a = activity
                f?.pHide()
                a?.progressHide()
                if (list.isEmpty()) {
                    f?.tShow("w", "Sem empresas disponíveis até o momento.")
                    a?.toastyShow("w", "sem empresas disponíveis até o momento.")
                }
                f?.updateCompanies()
                a?.updateCompanies()
            }
        }
    }

    fun sortCompanies() {
        // Applies the same ordering in place, but does not filter out inactive companies.
        app.companies.sortWith(compareByDescending<CompanyBase> { it.favorite }
                .thenBy { it.name })
    }

    fun retrieveData(url: String): String {
        return model.retrieveData(url)
    }

    fun retrieveTickets(company: CompanyBase) {
        doAsync {
            val list = model.retrieveTickets(company.nameF)
            // If no tickets come back, the company keeps its old tickets.
            if (list.isNotEmpty()) {
                company.tickets.clear()
                company.tickets.addAll(list)
            }
            uiThread {
                val f = fragment
                f?.pHide()
                if (list.isEmpty()) {
                    f?.tShow("w", "Não foi possível obter os valores das passagens no momento.")
                }

                f?.updateTickets()
            }
        }
    }
}
