/*
 * Loads the company list as JSON from a database URL, reads raw page text through Site, and picks
 * a company-specific HorariosModel to load that company's tickets. The URL given to
 * retrieveCompanies is kept in the shared Site, and result keeps the last company JSON text
 * fetched. Fetch failures are recorded to Crashlytics and turned into empty lists.
 */
package br.com.garnovio.japassou.mvp

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BaseModel
import br.com.garnovio.japassou.empresas.traversal.models.TicketBase
import br.com.garnovio.japassou.empresas.viamao.mvp.HorariosModel
import br.com.garnovio.japassou.extensions.openUrl
import br.com.garnovio.japassou.models.CompanyBase
import br.com.garnovio.japassou.models.Site
import com.google.gson.reflect.TypeToken

class CompanyModel(private val presenter: CompanyPresenter) : BaseModel {
    override var result = ""

    private val site = Site()

    // Firebase methods

    fun retrieveCompanies(url: String): List<CompanyBase> {
        try {
            // The root is stored on the shared Site before fetching, so it stays set for later
            // calls.
            site.url.database = url

            result = openUrl(site.url.database + "/companies.json")

            // An empty response returns an empty list, so empty text never reaches Gson.
            if (result == "") {
                return mutableListOf()
            }

        } catch (e: Exception) {
            App.invoke().crashlytics.recordException(e)

            return mutableListOf()
        }

        val data: List<CompanyBase>
        val gson = App.invoke().gson
        val type = object : TypeToken<List<CompanyBase>>() {

        }.type

        // This parse runs outside the try block, so a JSON error propagates to the caller and is
        // not recorded.
        data = gson.fromJson(result, type)

        return data

    }

    fun retrieveData(url: String): String {
        // The page is decoded as ISO-8859-1 rather than UTF-8.
        return site.get(url, Charsets.ISO_8859_1)
    }

    fun retrieveTickets(company: String): List<TicketBase> {
        try {
            // Each company code selects the HorariosModel of its own package. CMT, CENTRAL, CATSUL
            // and SOCALTUR share the metroplan model, and an unknown code such as ABC returns an
            // empty list.
            return when(company) {
                "VIAMAO" -> HorariosModel().retrievePassagens()
                "VISATE" -> br.com.garnovio.japassou.empresas.visate.mvp.HorariosModel().retrievePassagens()
                "CMT" -> br.com.garnovio.japassou.empresas.metroplan.mvp.HorariosModel().retrievePassagens()
                "REAL" -> br.com.garnovio.japassou.empresas.real.mvp.HorariosModel().retrievePassagens()
                "SOUL" -> br.com.garnovio.japassou.empresas.soul.mvp.HorariosModel().retrievePassagens()
                "LEOPOLDENSE" -> br.com.garnovio.japassou.empresas.leopoldense.mvp.HorariosModel().retrievePassagens()
                "FEITORIA" -> br.com.garnovio.japassou.empresas.feitoria.mvp.HorariosModel().retrievePassagens()
                "CENTRAL" -> br.com.garnovio.japassou.empresas.metroplan.mvp.HorariosModel().retrievePassagens()
                "CATSUL" -> br.com.garnovio.japassou.empresas.metroplan.mvp.HorariosModel().retrievePassagens()
                "SOCALTUR" -> br.com.garnovio.japassou.empresas.metroplan.mvp.HorariosModel().retrievePassagens()
                "GUAIBA" -> br.com.garnovio.japassou.empresas.guaiba.mvp.HorariosModel().retrievePassagens()
                else -> mutableListOf()
            }
        } catch (e: Exception) {
            // The failure is recorded and an empty list is returned, so callers see the same
            // result as a company with no tickets.
            App.invoke().crashlytics.recordException(e)

            return mutableListOf()
        }
    }
}
