/*
 * Shows a contact form for the current company and hands the filled-in message to a
 * ContatoPresenter. onCreate sets the layout and toolbar, attaches the presenter to this activity,
 * wires the views and prepares an interstitial ad. onDestroy shows that ad. When a user is signed
 * in, the form is prefilled from their account. Blorm validates the three fields when the send
 * button is pressed; only when every rule passes is a Contato built and passed to presenter.send.
 */
package br.com.garnovio.japassou.empresas.transcal

import android.os.Bundle
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.bases.BaseViewActivity
import br.com.garnovio.japassou.empresas.transcal.models.Contato
import br.com.garnovio.japassou.empresas.transcal.mvp.ContatoPresenter
import br.com.garnovio.japassou.empresas.traversal.activities.CompanyBaseActivity
import br.com.garnovio.japassou.extensions.hide
import br.com.bloder.blormlib.Blorm
import br.com.bloder.blormlib.validation.Action
import br.com.bloder.blormlib.validation.Validations
import kotlinx.android.synthetic.main.activity_transcal_contact.*

class TranscalContactActivity : CompanyBaseActivity() {

    // creating MVP.Presenter instance
    var presenter = ContatoPresenter()

    // ---------------------------------------------------------------------------------------------
    // onCreate()
    // ---------------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_transcal_contact)

        setupToolbar(app.currentCompany,
                icon = R.drawable.ic_sac_white_24dp)

        // configuring contatoPresenter
        presenter.attachActivity(this as BaseViewActivity)

        // The presenter is attached before initViews wires the send button, so it already holds
        // the activity by the time send can be triggered.
        initViews()

        app.setupInterstitialAd()
    }

    override fun onDestroy() {
        // The ad is shown before super.onDestroy runs, while the activity has not yet finished
        // tearing down.
        app.interstitialAdShow()
        super.onDestroy()
    }

    private fun initViews() {

        main_statusbar_space.hide()

        transcal_contact_assunto.setItems("Críticas, Sugestões ou Elogios", "Reclamações", "Dúvidas")

        // Focus starts on the name field. When a user is signed in, their name and email are
        // copied in and focus moves on to the message, the only field still left to fill.
        transcal_contact_nome.requestFocus()
        app.user.auth.currentUser?.let {
            transcal_contact_nome.setText(it.displayName)
            transcal_contact_email.setText(it.email)
            transcal_contact_mensagem.requestFocus()
        }

        // Blorm runs these checks when transcal_contact_btn_send is pressed. onSuccess runs only
        // if the name is filled, the email is well formed and the message is filled.
        Blorm.Builder()

                .field(transcal_contact_nome)
                .`is`("Falta preencher o Nome.", Validations.filled)

                .andField(transcal_contact_email)
                .`is`("Deve ser um email válido.", Validations.email)

                .andField(transcal_contact_mensagem)
                .`is`("Falta preencher a Mensagem.", Validations.filled)
                .onSuccess(object : Action {
                    override fun call() {

                        val contato = Contato()

                        contato.nome = transcal_contact_nome.text.toString().toUpperCase()
                        contato.email = transcal_contact_email.text.toString().toLowerCase()
                        contato.mensagem = transcal_contact_mensagem.text.toString() + "\n\n\n\n\nenviado por JáPassou? METROPOLITANO POA"
                        contato.assunto = transcal_contact_assunto.text.toString()

                        presenter.send(contato)
                    }
                })
                .onSubmit(transcal_contact_btn_send)
    }

    // The message argument is ignored. The method only refocuses the message field and selects its
    // whole text, so the user can overwrite it in one go.
    override fun updateContato(message: String) {
        transcal_contact_mensagem.requestFocus()
        transcal_contact_mensagem.selectAll()
    }
}
