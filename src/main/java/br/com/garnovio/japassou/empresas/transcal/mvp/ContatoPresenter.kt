/*
 * Runs ContatoModel.send on a background thread with Anko doAsync, showing progress before the
 * call and hiding it on the UI thread afterwards; a non-null result is shown as a toast.
 */
package br.com.garnovio.japassou.empresas.transcal.mvp

import br.com.garnovio.japassou.AppParentCompatActivity
import br.com.garnovio.japassou.bases.BasePresenter
import br.com.garnovio.japassou.empresas.transcal.models.Contato
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ContatoPresenter : BasePresenter() {

    internal var model = ContatoModel(this)

    fun send(contact: Contato) {

        this.activity?.let { (it as AppParentCompatActivity).progressShow() }

        doAsync {

            val result = model.send(contact)

            uiThread {
                if (result != null)
                    // "s" is passed only when status equals "mail_sent" and any other status gives
                    // "e"; a null result shows no toast and only hides progress.
                    this@ContatoPresenter.activity?.let { (it as AppParentCompatActivity).toastyShow(if (result.status == "mail_sent") "s" else "e", result.message) }
                this@ContatoPresenter.activity?.let { (it as AppParentCompatActivity).progressHide() }
            }

        }

    }

}
