/*
 * Presents a contact form whose subject and message are joined into formatted text and passed to
 * whatsapp with the current company's number, once the message passes a filled check. On creation
 * it checks the contacts permissions. Without them it requests them and stops. With them it looks
 * up the number in the phone's contacts, and if it is missing, a dialog offers to insert a raw
 * contact followed by its name and phone rows. An interstitial ad is set up on creation and shown
 * on destroy.
 */
package br.com.garnovio.japassou.empresas.vimsa

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.empresas.traversal.activities.CompanyBaseActivity
import br.com.garnovio.japassou.extensions.hasPermissions
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.extensions.whatsapp
import br.com.bloder.blormlib.Blorm
import br.com.bloder.blormlib.validation.Action
import br.com.bloder.blormlib.validation.Validations
import kotlinx.android.synthetic.main.activity_vimsa_whatsapp.*
import org.jetbrains.anko.alert

class VimsaWhatsappActivity : CompanyBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vimsa_whatsapp)
        setupToolbar(app.currentCompany, icon = R.drawable.ic_whatsapp)
        initViews()

        app.setupInterstitialAd()
    }

    override fun onDestroy() {
        // The ad prepared by setupInterstitialAd in onCreate is shown here, before the base
        // class's own teardown.
        app.interstitialAdShow()
        super.onDestroy()
    }

    private fun initViews() {
        val space = main_statusbar_space
        space.hide()

        vimsa_contact_subject.setItems(*arrayOf("Informações", "Elogios", "Reclamações"))
        // Index 0 makes "Informações" the preselected subject.
        vimsa_contact_subject.selectedIndex = 0
        vimsa_contact_message.requestFocus()

        // onSubmit binds the validator to the send button; the Action builds and sends the text
        // only after the message field passes Validations.filled.
        Blorm.Builder()
            .field(vimsa_contact_message)
                .`is`("Falta preencher a Mensagem.", Validations.filled)
            .onSuccess(Action {
                // Asterisks and underscores are WhatsApp bold and italic markers; subject
                // "Elogios" and message "Oi" give "*Assunto*:\nElogios\n\n*Mensagem*:\nOi", then
                // four newlines and the italic signature.
                val text = "*Assunto*:\n" + vimsa_contact_subject.text +
                        "\n\n*Mensagem*:\n" + vimsa_contact_message.text +"\n\n\n\n_enviado via JáPassou?_"

                whatsapp(app.currentCompany.whatsappNumber, text)
            })
            .onSubmit(vimsa_contact_btn_send)

        // Reading backs contactExists and writing backs the inserts made from the dialog.
        val permissions = mutableListOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        if(!hasPermissions(permissions)) {
            requestPermissions(permissions) { _, showSettings ->
                if (showSettings) {
                    this.showSettingsDialog("Para criar automaticamente o contato da VIMSA, será necessária a permissão solicitada.\n\n"+
                    "Vá nas configurações e abilite esta permissão.")
                }
            }
            // The message can still be sent; the contact is offered on a visit once both are granted.
            return
        }

        // A number already in the contacts ends setup here, so the dialog appears only when the
        // lookup finds no named match.
        if(contactExists(app.currentCompany.whatsappNumber)) return

        alert {
            isCancelable = false
            title = "Atenção"
            message = "Você precisa ter o celular da VIMSA cadastrado na sua lista de contatos."
            positiveButton("Cadastrar") {
                val contentUri = ContactsContract.Data.CONTENT_URI
                val displayName = app.currentCompany.name.tuc()
                // The raw contact is created first because its id links the name and phone rows
                // inserted next into one contact.
                val rawContactId = getRawContactId()
                insertContactDisplayName(contentUri, rawContactId, displayName)
                val phone = app.currentCompany.whatsappNumber
                insertContactPhoneNumber(contentUri, rawContactId, phone)
                toastyShow("s", "OK, telefone da VIMSA adicionado aos contatos. Agora é só enviar a mensagem.")
            }
            negativeButton("Agora não") {
                it.dismiss()
            }
        }.show()
    }

    /**
     * The message argument is unused; the field is refocused and its whole text selected so the
     * user can overwrite it.
     */
    override fun updateContato(message: String) {
        vimsa_contact_message.requestFocus()
        vimsa_contact_message.selectAll()
    }


    /**
     * Inserting empty ContentValues into RawContacts creates a blank raw contact, and its id is
     * parsed from the returned Uri; a null Uri throws at the non-null assertion.
     */
    fun getRawContactId(): Long {
        // Inserts an empty contact
        val contentValues = ContentValues()
        val contentUri = contentResolver.insert(ContactsContract.RawContacts.CONTENT_URI, contentValues)
        return ContentUris.parseId(contentUri!!)
    }

    /**
     * The whole company name goes into the GIVEN_NAME column of a StructuredName row.
     */
    fun insertContactDisplayName(addContactsUri: Uri, rawContactId: Long, displayName: String) {
        val contentValues = ContentValues()
        // Each contact must has an ID value.
        contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
        // MIME type
        contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
        // Given name.
        contentValues.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, displayName)
        // Insert ContentValues into database.
        contentResolver.insert(addContactsUri, contentValues)
    }

    fun insertContactPhoneNumber(addContactsUri: Uri, rawContactId: Long, phoneNumber: String) {
        // Create a ContentValues object.
        val contentValues = ContentValues()
        // Each contact must has an ID value.
        contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
        // MIME type
        contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
        // Phone number.
        contentValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
        // Phone type: mobile.
        contentValues.put(ContactsContract.CommonDataKinds.Phone.TYPE, 2)
        // Insert ContentValues into database.
        contentResolver.insert(addContactsUri, contentValues)
    }


    /**
     * Matches the encoded number against stored phone numbers through PhoneLookup, projecting only
     * the display name; true only when a first row exists with a non-null name, false for a null
     * or empty cursor.
     */
    private fun contactExists(number: String): Boolean {
        var cur: Cursor? = null
        var contactName : String?
        try {
            val lookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number)
            )
            val mPhoneNumberProjection = arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME)
            cur = contentResolver.query(lookupUri, mPhoneNumberProjection, null, null, null)
            if (cur != null) {
                if (cur!!.moveToFirst() == true) {
                    contactName = cur!!.getString(cur!!.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME))
                    return contactName != null
                }
            }
            return false
        } finally {
            // Runs on every path, including the early return inside the if.
            cur?.close()
        }
    }
}
