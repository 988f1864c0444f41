/*
 * Runs ContatoModel.send on a background thread between progress show and hide, storing the
 * outcome in sent.
 */
package br.com.garnovio.japassou.empresas.transbus.mvp

import br.com.garnovio.japassou.bases.BasePresenter
import br.com.garnovio.japassou.empresas.transbus.models.Contato
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ContatoPresenter : BasePresenter() {
    private var model: ContatoModel = ContatoModel(this)

    var sent : Boolean = false

    fun send(contact: Contato) {
        activity?.progressShow()

        doAsync{
            // sent is written off the main thread, so read it only once updateContato runs.
            sent = model.send(contact)
            uiThread {
                activity?.progressHide()
                activity?.updateContato()
            }
        }

    }


}
