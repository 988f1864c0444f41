/*
 * Runs the blocking model call on a background thread, then shows its outcome as a toast on the UI
 * thread.
 */
package br.com.garnovio.japassou.empresas.sogil.mvp

import br.com.garnovio.japassou.AppParentCompatActivity
import br.com.garnovio.japassou.bases.BasePresenter
import br.com.garnovio.japassou.empresas.sogil.models.Contato
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ContatoPresenter : BasePresenter() {
    var model = ContatoModel(this)

    fun send(contact : Contato) {
        doAsync {
            val result = model.send(contact)

            uiThread {
                // A null result means no toast. Otherwise "validation_failed" shows the "e" style
                // and any other status shows "s".
                if (result != null) {
                    activity?.let {
                        (it as AppParentCompatActivity).toastyShow(if (result.status == "validation_failed") "e" else "s", result.message)
                    }
                }
            }
        }
    }
}
