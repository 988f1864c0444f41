/*
 * Contact form for Transbus: it fills the subject, state and recipient pickers, prefills name and
 * email from the signed-in user, and wires Blorm validation to the send button. When name, email
 * and message all pass, a Contato is built and passed to ContatoPresenter.send. The recipient
 * picker shows only the labels of the sacs map, and on submit the chosen label is mapped back to
 * its address by position. updateContato is the presenter's callback. An interstitial ad is
 * prepared in onCreate and shown from onDestroy.
 */
package br.com.garnovio.japassou.empresas.transbus

import android.os.Bundle
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.empresas.transbus.models.Contato
import br.com.garnovio.japassou.empresas.transbus.mvp.ContatoPresenter
import br.com.garnovio.japassou.empresas.traversal.activities.CompanyBaseActivity
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.tuc
import br.com.bloder.blormlib.Blorm
import br.com.bloder.blormlib.validation.Action
import br.com.bloder.blormlib.validation.Validation
import br.com.bloder.blormlib.validation.Validations
import kotlinx.android.synthetic.main.activity_transbus_contact.*

/**
 * Activity contact.
 */
class TransbusContactActivity : CompanyBaseActivity() {

  var presenter: ContatoPresenter = ContatoPresenter()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_transbus_contact)

    setupToolbar(
      app.currentCompany,
      icon = R.drawable.ic_sac_white_24dp
      )

    presenter.attachActivity(this)

    initViews()

    app.setupInterstitialAd()

  }
  override fun onDestroy() {
    // Shows the interstitial prepared in onCreate as the form is left.
    app.interstitialAdShow()
    super.onDestroy()
  }
  private fun initViews() {

    main_statusbar_space.hide()
    transbus_contact_assunto.setItems("Sugestão, Reclamação", "Elogio", "Outros")

    transbus_contact_estados.setItems(
      "AC", "AL", "AM", "AP", "BA", "CE", "DF", "ES", "GO", "MA", "MG", "MT", "MS",
      "PA", "PB", "PE", "PI", "PR", "RJ", "RN", "RO", "RR", "RS", "SC", "SE", "SP", "TO")

    // mutableMapOf keeps insertion order, so the order of values matches the order of keys, and
    // the lookup on submit depends on that.
    val sacs = mutableMapOf("sac@empresa.example" to "SAC Cachoeirinha",
                            "adm@empresa.example" to "Administrativo Cachoeirinha",
                            "financeiro@empresa.example" to "Financeiro Cachoeirinha",
                            "vendas@empresa.example" to "Posto de Vendas Cachoeirinha",
                            "rh@empresa.example" to "RH Cachoeirinha")


    transbus_contact_destinatarios.setItems(sacs.values.toMutableList())

    // defaults
    transbus_contact_estados.setSelectedIndex(22)
    // The first recipient label, the SAC entry, is the default.
    transbus_contact_destinatarios.setSelectedIndex(0)
    transbus_contact_nome.requestFocus()
    // With a signed-in user, name and email come from the account and focus moves to the message;
    // otherwise focus stays on the name.
    app.user.auth.currentUser?.apply {
      transbus_contact_nome.setText(displayName)
      transbus_contact_email.setText(email)
      transbus_contact_mensagem.requestFocus()
    }

    // The three fields are checked in order with the given messages, and the onSuccess action runs
    // only when all of them pass.
    Blorm.Builder()
            .field(transbus_contact_nome)
            .`is`("Falta preencher o Nome.", Validations.filled as Validation)
            .andField(transbus_contact_email)
            .`is`("Deve ser um email válido.", Validations.email as Validation)
            .andField(transbus_contact_mensagem)
            .`is`("Falta preencher a Mensagem.", Validations.filled as Validation)
            .onSuccess(Action {
              val contato = Contato()
              contato.nome = transbus_contact_nome.text.toString().toUpperCase()
              contato.email = tlc(transbus_contact_email.text.toString())
              // A fixed signature is appended after blank lines so the app origin appears in every
              // message.
              contato.mensagem = transbus_contact_mensagem.text.toString() + "\n\n\n\n\nenviado por JáPassou? METROPOLITANO POA"
              contato.assunto = "Contato via site - " + transbus_contact_assunto.text
              contato.estado =  transbus_contact_estados.text.toString()
              // recipient address of the selected label
              contato.destinatario =
                sacs.keys.elementAt(sacs.values.indexOf(transbus_contact_destinatarios.text.toString())   )
              contato.cidade = tuc(transbus_contact_cidade.text.toString())
              presenter.send(contato)
            })
            .onSubmit(transbus_contact_btn_send)


  }

  // Called back by the presenter after a send; the message is focused with all its text selected,
  // so the next typing replaces it.
  override fun updateContato(message: String) {
    // Set cursor Focus on Mensagem
    transbus_contact_mensagem.requestFocus()
    transbus_contact_mensagem.selectAll()
  }
}
