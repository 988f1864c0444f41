/*
 * Builds a form-encoded contact submission from a Contato, posts it through Site to the
 * contact-send URL, and reports success by searching the returned page for a confirmation phrase.
 * The raw response stays in result after each call.
 */
package br.com.garnovio.japassou.empresas.transbus.mvp

import br.com.garnovio.japassou.bases.BaseModel
import br.com.garnovio.japassou.empresas.transbus.models.Contato
import br.com.garnovio.japassou.empresas.transbus.models.Site
import okhttp3.FormBody

class ContatoModel(private val presenter: ContatoPresenter) : BaseModel {
    private val site : Site = Site()
    override var result : String = ""


    fun send( contact : Contato ): Boolean {

        val body = FormBody.Builder()
                .add("nome", contact.nome)
                .add("cidade", contact.cidade)
                .add("estado", contact.estado)
                .add("email", contact.email)
                .add("destinatario", contact.destinatario)
                .add("assunto", contact.assunto)
                .add("mensagem", contact.mensagem)
                .add("charset", "iso-8859-1")
                .add("enviar", "Enviar")
                .build()

        result  =  site.post(site.url.sacSend, body)

        // An empty response counts as failure before any pattern check is tried.
        if( result  == ""){
            return  false
        }

        // The contact page confirms delivery with this text
        val mensageSent : Regex = ".*sua mensagem foi enviada com sucesso.*".toRegex()
        // containsMatchIn looks anywhere in the page, but the phrase must sit on one line, since
        // dot skips newlines.
        return mensageSent.containsMatchIn(result)

    }
}
