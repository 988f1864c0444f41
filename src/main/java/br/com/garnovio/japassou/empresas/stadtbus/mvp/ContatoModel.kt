/*
 * Sends a contact message as a form POST and judges success from the returned page text. send
 * blocks on site.post, so ContatoPresenter calls it on a background thread, and the raw reply
 * stays in result.
 */
package br.com.garnovio.japassou.empresas.stadtbus.mvp

import br.com.garnovio.japassou.bases.BaseModel
import br.com.garnovio.japassou.empresas.stadtbus.models.Contato
import br.com.garnovio.japassou.empresas.stadtbus.models.Site
import okhttp3.FormBody
import okhttp3.RequestBody

class ContatoModel(private val presenter: ContatoPresenter) : BaseModel {
    override var result = ""

    private val site = Site()

    fun send(contact: Contato): Boolean {
        val body: RequestBody = FormBody.Builder()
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
        result = site.post(site.url.sacSend, body)
        // An empty reply counts as failure without being searched.
        if (result == "") {
            return false
        }
        // Success only if the reply contains the confirmation phrase; Regex is case-sensitive by
        // default, so a capitalized variant would not match.
        return ".*sua mensagem foi enviada com sucesso.*".toRegex().containsMatchIn(result)
    }
}
