/*
 * Sends a contact message through a web form in two requests. It first fetches the form page and
 * copies five hidden input values from its HTML into the Contato. It then posts those values
 * together with name, email, subject and message, and parses the JSON reply into a SiteResult.
 * Each request overwrites the raw response held in result, and an empty response from either
 * request makes send return null.
 */
package br.com.garnovio.japassou.empresas.transcal.mvp

import br.com.garnovio.japassou.bases.BaseModel
import br.com.garnovio.japassou.empresas.transcal.models.Contato
import br.com.garnovio.japassou.empresas.transcal.models.Site
import br.com.garnovio.japassou.empresas.transcal.models.SiteResult
import br.com.garnovio.japassou.models.SiteBase
import com.google.gson.Gson
import okhttp3.FormBody
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class ContatoModel(private val presenter: ContatoPresenter) : BaseModel {

    override var result : String = ""
    private val site : Site = Site()

    /**
     * Both requests run in sequence and their values are returned directly, so this call must run
     * off the UI thread, as ContatoPresenter does.
     */
    fun send(contact: Contato) : SiteResult? {
        result = this.site.get(this.site.url.sact)
        if (result == "")
            return null

        val html: Document = Jsoup.parse(this.result)
        // If an input is missing from the page, Jsoup's val() on an empty selection gives an empty
        // string, so that field is posted empty.
        contact._wpcf7 = html.select("input[name='_wpcf7']").`val`()
        contact._wpcf7_version = html.select("input[name='_wpcf7_version']").`val`()
        contact._wpcf7_locale = html.select("input[name='_wpcf7_locale']").`val`()
        contact._wpcf7_unit_tag = html.select("input[name='_wpcf7_unit_tag']").`val`()
        contact._wpcf7_container_post = html.select("input[name='_wpcf7_container_post']").`val`()

        val body: FormBody = FormBody.Builder()
                .add("_wpcf7", contact._wpcf7)
                .add("_wpcf7_version", contact._wpcf7_version)
                .add("_wpcf7_locale", contact._wpcf7_locale)
                .add("_wpcf7_unit_tag", contact._wpcf7_unit_tag)
                .add("_wpcf7_container_post", contact._wpcf7_container_post)
                .add("name", contact.nome)
                .add("email", contact.email)
                .add("assunto", contact.assunto)
                .add("mensagem", contact.mensagem)
                .build()

        this.result = this.site.post(this.site.url.sactSend, body)
        if (result == "")
            return null
        else
            return Gson().fromJson(result, SiteResult::class.java)
    }

}
