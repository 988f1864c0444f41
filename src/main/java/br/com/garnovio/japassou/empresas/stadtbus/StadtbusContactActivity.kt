/*
 * Builds a contact form screen: it sets the layout and toolbar, attaches the presenter, fills the
 * subject, state and recipient spinners, prefills name and email from the signed-in user, and arms
 * validation on the send button. When the name, email and message all pass their checks, the form
 * fields are copied into a Contato and handed to presenter.send. The recipient spinner shows only
 * display names, and the matching address is recovered by index when the form is submitted. An
 * interstitial ad is prepared in onCreate and shown in onDestroy, before the base class tears
 * down.
 */
package br.com.garnovio.japassou.empresas.stadtbus

import android.os.Bundle
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.empresas.stadtbus.models.Contato
import br.com.garnovio.japassou.empresas.stadtbus.mvp.ContatoPresenter
import br.com.garnovio.japassou.empresas.traversal.activities.CompanyBaseActivity
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.tuc
import br.com.bloder.blormlib.Blorm
import br.com.bloder.blormlib.validation.Validations
import kotlinx.android.synthetic.main.activity_stadtbus_contact.*

class StadtbusContactActivity : CompanyBaseActivity() {

    // onCreate attaches the presenter before initViews arms the send button, so it is attached
    // before any send call.
    var presenter = ContatoPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_stadtbus_contact)
        setupToolbar(app.currentCompany, icon = R.drawable.ic_sac_white_24dp)

        presenter.attachActivity(this)
        initViews()
        // Prepared here so that onDestroy has an ad to show.
        app.setupInterstitialAd()
    }

    override fun onDestroy() {
        // Show Interstitial Ad
        app.interstitialAdShow()
        super.onDestroy()
    }

    private fun initViews() {

        // Hide statusbar space
        main_statusbar_space.hide()

        // Setup Spinners
        stadtbus_contact_assunto.setItems(*arrayOf(
                "Sugestão, Reclamação",
                "Elogio",
                "Outros"
        ))

        // Two-letter state codes. The default selection below uses their order: index 22 is RS.
        stadtbus_contact_estados.setItems(*arrayOf(
                "AC", "AL", "AM", "AP", "BA", "CE", "DF", "ES", "GO", "MA",
                "MG", "MT", "MS", "PA", "PB", "PE", "PI", "PR", "RJ", "RN",
                "RO", "RR", "RS", "SC", "SE", "SP", "TO"
        ))

        // Maps each address to its display name. mutableMapOf keeps insertion order, so keys and
        // values share the same indices. The submit handler depends on that to turn a chosen name
        // back into an address.
        val sacs = mutableMapOf(
                "sac@transporte-coletivo.example" to "SAC",
                "intermunicipal@transporte-coletivo.example" to "SAC Serviço Intermunicipal",
                "financeiro@transporte-coletivo.example" to "Financeiro Geral",
                "contabilidade@transporte-coletivo.example" to "Contabilidade Geral",
                "rh@transporte-coletivo.example" to "RH Geral - Sta. Cruz",
                "recrutamento@transporte-coletivo.example" to "Seleção de pessoal",
                "publicidade@transporte-coletivo.example" to "Comunicação e Marketing",
                "imprensa@transporte-coletivo.example" to "Assessoria de Imprensa",
                "ti@transporte-coletivo.example" to "Informática",
                "oficina@transporte-coletivo.example" to "Oficina",
                // Bagé
                "sac.bage@transporte-coletivo.example" to "SAC Bagé",
                "bage@transporte-coletivo.example" to "Administrativo Bagé",
                "financeirobage@transporte-coletivo.example" to "Financeiro Bagé",
                "rh.bage@transporte-coletivo.example" to "RH Bagé",
                // Botucatu
                "sac.botucatu@transporte-coletivo.example" to "SAC Botucatu",
                "botucatu@transporte-coletivo.example" to "Administrativo Botucatu",
                "financeiro.botucatu@transporte-coletivo.example" to "Financeiro Botucatu",
                "rh.botucatu@transporte-coletivo.example" to "RH Botucatu",
                // Campo Bom
                "sac.campobom@transporte-coletivo.example" to "SAC Campo Bom",
                "campobom@transporte-coletivo.example" to "Administrativo / Operacional Campo Bom",
                // Planaltina / DF
                "planaltina@transporte-coletivo.example" to "SAC Planaltina - DF",
                // Formosa
                "lem@transporte-coletivo.example" to "SAC Formosa - GO",
                // Porto Nacional / TO
                "pnacional@transporte-coletivo.example" to "SAC Porto Nacional - TO"
        )

        // Only the display names reach the spinner, and the addresses stay in the map.
        stadtbus_contact_destinatarios.setItems(sacs.values.toMutableList())

        // Defaults to RS and to the first recipient, the general SAC entry.
        stadtbus_contact_estados.setSelectedIndex(22)
        stadtbus_contact_destinatarios.setSelectedIndex(0)

        stadtbus_contact_nome.requestFocus()

        // User
        val logged = app.user.auth.currentUser
        // Runs only when a user is signed in. Name and email are prefilled, so focus moves on to
        // the message field.
        logged?.let {
            stadtbus_contact_nome.setText(it.displayName)
            stadtbus_contact_email.setText(it.email)
            stadtbus_contact_mensagem.requestFocus()
        }

        // The onSuccess block runs only when all three checks pass. onSubmit ties the check to the
        // send button, so each tap validates again.
        Blorm.Builder()
                .field(stadtbus_contact_nome).`is`(message = "Falta preencher o Nome.", validation = Validations.filled)
                .andField(stadtbus_contact_email).`is`(message = "Deve ser um email válido.", validation = Validations.email)
                .andField(stadtbus_contact_mensagem).`is`(message = "Falta preencher a Mensagem.", validation = Validations.filled)
                .onSuccess {

                    val contact = Contato()
                    contact.nome = stadtbus_contact_nome.text.toString().toUpperCase()
                    contact.email = stadtbus_contact_email.text.toString().tlc()
                    // A fixed signature is added after five line breaks, below the user's text.
                    contact.mensagem = stadtbus_contact_mensagem.text.toString() + "\n\n\n\n\nenviado por JáPassou? METROPOLITANO POA"
                    contact.assunto = "Contato via site - " + stadtbus_contact_assunto.text
                    contact.estado = stadtbus_contact_estados.text.toString()
                    // Finds the chosen name's index among the values and takes the key at the same
                    // index. For example, choosing "Financeiro Geral" gives index 2, which selects
                    // the third address.
                    contact.destinatario = sacs.keys.elementAt(sacs.values.indexOf(stadtbus_contact_destinatarios.text.toString()))
                    // City is passed through tuc, while the name is upper-cased directly and the
                    // email goes through tlc.
                    contact.cidade = stadtbus_contact_cidade.text.toString().tuc()

                    presenter.send(contact)
                }
                .onSubmit(stadtbus_contact_btn_send)
    }

    // The message argument is not used. Focus returns to the message field and its whole text is
    // selected, so the next typing replaces it.
    override fun updateContato(message: String) {
        stadtbus_contact_mensagem.requestFocus()
        stadtbus_contact_mensagem.selectAll()
    }


}
