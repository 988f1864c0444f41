/*
 * Runs ContatoModel.send off the main thread with Anko, showing progress meanwhile, and stores the
 * outcome in sent before updating the UI.
 */
package br.com.garnovio.japassou.empresas.stadtbus.mvp

import br.com.garnovio.japassou.bases.BasePresenter
import br.com.garnovio.japassou.empresas.stadtbus.models.Contato
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ContatoPresenter : BasePresenter() {
    var sent: Boolean = false

    private var model: ContatoModel = ContatoModel(this)

    fun send(contact: Contato) {
        activity?.progressShow()

        doAsync {
            sent = model.send(contact)

            // sent is already assigned when this runs, so updateContato can read it.
            uiThread {
                activity?.progressHide()
                activity?.updateContato()
            }
        }
    }
}
