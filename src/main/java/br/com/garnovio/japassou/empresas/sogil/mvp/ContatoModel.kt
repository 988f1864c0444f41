/*
 * Sends a contact form to the site's SAC endpoint and turns the reply into a SiteResult. It builds
 * a multipart form from the Contato, posts it through the Site's client, keeps the raw body in
 * result, and parses that JSON with Gson.
 */
package br.com.garnovio.japassou.empresas.sogil.mvp

import br.com.garnovio.japassou.bases.BaseModel
import br.com.garnovio.japassou.empresas.sogil.models.Contato
import br.com.garnovio.japassou.empresas.sogil.models.Site
import br.com.garnovio.japassou.empresas.sogil.models.SiteResult
import com.google.gson.Gson
import okhttp3.MultipartBody
import okhttp3.Request

class ContatoModel(private val presenter : ContatoPresenter) : BaseModel {
    private val site = Site()

    override var result: String = ""

    fun send(contact : Contato) : SiteResult? {
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("nome", contact.nome)
            .addFormDataPart("rg", contact.rg)
            .addFormDataPart("endereco", "")
            .addFormDataPart("email", contact.email)
            .addFormDataPart("telefone", contact.telefone)
            .addFormDataPart("numteu", "")
            .addFormDataPart("data", contact.data)
            .addFormDataPart("horario", contact.horario)
            .addFormDataPart("local", contact.local)
            .addFormDataPart("numveiculo", contact.numveiculo)
            .addFormDataPart("terminal", contact.terminal)
            .addFormDataPart("id_assunto", contact.idassunto)
            .addFormDataPart("mensagem", contact.mensagem)
            .build()

        val request = Request.Builder()
            .url(site.url.sacSend)
            .addHeader("Content-Type", "multipart/form-data; boundary=----WebKitFormBoundary0JPQesETyotaTgqm")
            .post(body)
            .build()

        // execute() blocks until the server answers, so callers must run send off the UI thread.
        val response = site.client.newCall(request).execute()

        // Clearing result first stops a body from an earlier call from being parsed as this call's
        // reply.
        result = ""

        // Any status other than 200 leaves result empty, so send returns null.
        if (response.code == 200) {
            response.body?.let {
                result = it.string()
                it.close()
            }
        }
        response.close()

        // An empty 200 body also returns null.
        if (result == "") {
            return null
        }

        return Gson().fromJson(result, SiteResult::class.java)
    }
}
