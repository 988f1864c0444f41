/*
 * Contact form screen that lays out the form, prefills name and email from the signed-in user,
 * attaches date and time pickers and a phone mask, and validates every field before building a
 * Contato for the presenter to send. The presenter is attached in onCreate before the form is
 * wired and detached in onDestroy. The send button triggers validation, and only a fully valid
 * form reaches presenter.send. updateContato returns focus to the message field.
 */
package br.com.garnovio.japassou.empresas.sogil

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.widget.DatePicker
import android.widget.TimePicker
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.empresas.sogil.models.Contato
import br.com.garnovio.japassou.empresas.sogil.mvp.ContatoPresenter
import br.com.garnovio.japassou.empresas.traversal.activities.CompanyBaseActivity
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.tlc
import br.com.bloder.blormlib.Blorm
import br.com.bloder.blormlib.validation.Action
import br.com.bloder.blormlib.validation.Validations
import com.redmadrobot.inputmask.MaskedTextChangedListener
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_sogil_contact.*
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.sdk27.coroutines.onFocusChange

class SogilContactActivity : CompanyBaseActivity() {
    /**
     * Attached to this activity in onCreate and detached in onDestroy, so it is only tied to the
     * screen while the activity exists.
     */
    var presenter = ContatoPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sogil_contact)

        setupToolbar(
                currentCompany = app.currentCompany,
                icon = R.drawable.ic_sac_white_24dp
        )
        presenter.attachActivity(this)
        initViews()
        app.setupInterstitialAd()
    }

    override fun onDestroy() {
        // Shows the interstitial ad prepared in onCreate, before the presenter is detached.
        app.interstitialAdShow()
        presenter.detachView()
        super.onDestroy()
    }

    private fun initViews() {
        main_statusbar_space.hide()
        // The order of these items matters because the selected index is sent as index+1, so
        // "Reclamações" goes out as "4".
        sogil_contact_subject.setItems("Informações", "Sugestões", "Elogios", "Reclamações")

        sogil_contact_subject.selectedIndex = 0
        // Focus starts on the name field. When a user is signed in, name and email are filled in
        // and focus moves on to RG.
        sogil_contact_name.requestFocus()
        val user = app.user.auth.currentUser
        user?.let {
            sogil_contact_name.setText(it.displayName)
            sogil_contact_email.setText(it.email)
            sogil_contact_rg.requestFocus()
        }

        // DatePicker months are zero-based, hence the +1. For example, 5 March 2021 arrives as
        // monthOfYear 2 and is written as "05/03/2021".
        val datePickerOnDataSetListener = { view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int ->
            sogil_contact_date.setText("${dayOfMonth.toString().padStart(2, '0')}/${(monthOfYear + 1).toString().padStart(2, '0')}/$year")
        }

        // Each call opens on today's date, whatever the field already holds.
        val datepicker = {
            DatePickerDialog(this, datePickerOnDataSetListener, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).show()
        }

        // 24-hour time with zero padding, so 9:05 becomes "09:05".
        val timePickerOnTimeSetListener = { view: TimePicker?, hourOfDay: Int, minute: Int ->
            sogil_contact_time.setText("${hourOfDay.toString().padStart(2, '0')}:${minute.toString().padStart(2, '0')}")
        }

        val timepicker = {
            TimePickerDialog(this, timePickerOnTimeSetListener, Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE), true).show()
        }

        // Opening on focus gain as well as on click makes the picker appear when focus enters the
        // field without a tap.
        sogil_contact_date.onFocusChange({ view, hasFocus ->
            if (hasFocus) {
                datepicker()
            }
        })
        sogil_contact_date.onClick {
            datepicker()
        }

        sogil_contact_time.onFocusChange({ view, hasFocus ->
            if (hasFocus) {
                timepicker()
            }
        })
        sogil_contact_time.onClick {
            timepicker()
        }

        // Mask Phone
        val listener = MaskedTextChangedListener(
                "([00]) [00000]-[0000]",
                true,
                sogil_contact_phone,
                null,
                null
        )
        // The same listener works as both text watcher and focus listener, formatting digits as
        // typed. For example, 11987654321 is shown as "(11) 98765-4321".
        sogil_contact_phone.addTextChangedListener(listener)
        sogil_contact_phone.onFocusChangeListener = listener

        // Validation runs when sogil_contact_btn_send is pressed. Email must pass the email rule,
        // and the other fields only need to be filled. onSuccess runs only when every rule passes.
        Blorm.Builder()
                .field(sogil_contact_name).`is`("Falta preencher o Nome.", Validations.filled)
                .andField(sogil_contact_rg).`is`("Falta preencher o RG.", Validations.filled)
                .andField(sogil_contact_phone).`is`("Falta preencher o Telefone.", Validations.filled)
                .andField(sogil_contact_date).`is`("Falta preencher a Data.", Validations.filled)
                .andField(sogil_contact_time).`is`("Falta preencher o Horário.", Validations.filled)
                .andField(sogil_contact_email).`is`("Deve ser um email válido.", Validations.email)
                .andField(sogil_contact_local).`is`("Falta preencher o Local.", Validations.filled)
                .andField(sogil_contact_message).`is`("Falta preencher a Mensagem.", Validations.filled)
                .onSuccess(Action {
                    // If everything validates correctly this method will be called
                    val contato = Contato(rg = sogil_contact_rg.text.toString())
                    // Name is uppercased, email is lowercased and local goes through tlc. The
                    // phone is stored with its mask formatting.
                    contato.apply {
                        nome = sogil_contact_name.text.toString().toUpperCase()
                        email = sogil_contact_email.text.toString().toLowerCase()
                        mensagem = sogil_contact_message.text.toString()
                        idassunto = (sogil_contact_subject.selectedIndex+1).toString()
                        data = sogil_contact_date.text.toString()
                        horario = sogil_contact_time.text.toString()
                        local = sogil_contact_local.text.toString().tlc()
                        telefone = sogil_contact_phone.text.toString()
                    }
                    presenter.send(contato)
                })
                .onSubmit(sogil_contact_btn_send)
    }

    /**
     * Puts focus back on the message field with its text selected, so new typing replaces it.
     */
    override fun updateContato(message: String) {
        sogil_contact_message.requestFocus()
        sogil_contact_message.selectAll()
    }

}
