package br.com.garnovio.japassou.models

import br.com.garnovio.japassou.bases.BasePresenter
import br.com.garnovio.japassou.empresas.traversal.models.CompanySettingsBase
import br.com.garnovio.japassou.empresas.traversal.models.TicketBase

/**
 * A transit company as listed in Firebase companies.json (read with Gson, so every field keeps its
 * default when the JSON lacks it). The theme, colour and layout ids are set by
 * MainActivity3.openCompany before the company screen starts; the presenter is not stored.
 */
class CompanyBase : CompanySettingsBase() {
    var name: String = ""
    // Name in the form used for drawable names and company codes, e.g. "CATSUL".
    var nameF: String = ""
    var active: Boolean = false
    var favorite: Boolean = false
    var url: String = ""
    var whatsappNumber: String = ""
    // Colour text such as "#RRGGBB".
    var primaryColor: String = ""
    // Size in dp of the filter rows of the company screens.
    var height: Int = 110
    var width: Int = 110
    var position: Int = 0
    var tickets: MutableList<TicketBase> = mutableListOf()
    var backgroundColorID: Int = -1
    var filterTextColorID: Int = -1

    @Transient
    private var presenter: BasePresenter? = null

    /**
     * A new presenter from factory replaces the one kept, so each opening of the company screen
     * starts with a fresh one; the other screens of the company share it through pres().
     */
    fun createPresenter(factory: () -> BasePresenter) {
        presenter = factory()
    }

    fun pres(): BasePresenter = presenter!!
}
