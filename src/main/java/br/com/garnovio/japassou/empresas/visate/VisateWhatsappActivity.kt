/*
 * Lets the user send the company a WhatsApp message made of a chosen subject and typed text, and
 * offers to add the company's number to the device contacts. onCreate builds the screen and sets
 * up the interstitial ad, and onDestroy later shows it. initViews wires the form so sending only
 * runs when the message field is filled. It then either requests the contacts permissions and
 * stops, or looks the number up and, if it is missing, shows a dialog. Accepting the dialog
 * creates a raw contact first and then attaches a name row and a phone row to that raw contact's
 * id.
 */
package br.com.garnovio.japassou.empresas.visate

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
import br.com.bloder.blormlib.validation.Validations
import com.jaredrummler.materialspinner.MaterialSpinner
import kotlinx.android.synthetic.main.activity_visate_whatsapp.*
import org.jetbrains.anko.alert

class VisateWhatsappActivity : CompanyBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_visate_whatsapp)
        setupToolbar(app.currentCompany, icon = R.drawable.ic_whatsapp)
        initViews()
        app.setupInterstitialAd()
    }

    override fun onDestroy() {
        app.interstitialAdShow()
        super.onDestroy()
    }

    private fun initViews() {
        main_statusbar_space.hide()
        // The three subjects fill the spinner, and index 0 is preselected so the subject part of
        // the message is never blank.
        visate_contact_subject.setItems("Informações", "Elogios", "Reclamações")
        visate_contact_subject.setSelectedIndex(0)
        visate_contact_message.requestFocus()

        // The send button only reaches onSuccess when the message field passes the filled check;
        // otherwise the given error text is shown.
        Blorm.Builder()
                .field(visate_contact_message)
                .`is`("Falta preencher a Mensagem.", Validations.filled)
                .onSuccess {
                    // Asterisks and underscores are WhatsApp bold and italic markup, so subject
                    // "Elogios" and message "Ótimo" become
                    // "*Assunto*:\nElogios\n\n*Mensagem*:\nÓtimo" followed by the italic footer.
                    val msgText = "*Assunto*:\n" +
                            visate_contact_subject.text + "\n\n" +
                            "*Mensagem*:\n" +
                            visate_contact_message.text +
                            "\n\n\n\n_enviado via JáPassou?_"
                    whatsapp(app.currentCompany.whatsappNumber, msgText)
                }
                .onSubmit(visate_contact_btn_send)

        val permissions = mutableListOf("android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS")
        if (!hasPermissions(permissions)) {
            // Only the permanently denied case is handled here, by pointing the user to the
            // settings screen; a plain denial does nothing further.
            requestPermissions(permissions) { _, permanentlyDenied ->
                if (permanentlyDenied) {
                    showSettingsDialog("Para criar automaticamente o contato da VISATE, será " +
                            "necessária a permissão solicitada.\n\nVá nas configurações " +
                            "e abilite esta permissão.")
                }
            }
            // The message can still be sent; the contact is offered on a visit once they are granted.
            return
        }

        // The dialog appears only when the phone lookup finds no contact for the company's number.
        if (contactExists(app.currentCompany.whatsappNumber)) return
        alert {
            isCancelable = false
            title = "Atenção"
            message = "Você precisa ter o celular da VISATE cadastrado na sua lista de contatos."
            positiveButton("Cadastrar") {
                val addContactsUri = ContactsContract.Data.CONTENT_URI
                // One raw contact id is created here and shared by the two inserts below, which
                // must come after it.
                val rawContactId = getRawContactId()
                insertContactDisplayName(addContactsUri, rawContactId, app.currentCompany.name.tuc())
                insertContactPhoneNumber(addContactsUri, rawContactId, app.currentCompany.whatsappNumber)
                toastyShow("s", "OK, telefone da VISATE adicionado aos contatos. Agora é só enviar a mensagem.")
            }
            negativeButton ("Agora não") {
                it.dismiss()
            }
        }.show()
    }

    /**
     * The message argument is not used; the existing message text is refocused and fully selected,
     * so typing replaces it.
     */
    override fun updateContato(message: String) {
        visate_contact_message.requestFocus()
        visate_contact_message.selectAll()
    }

    // Inserts an empty raw contact and returns its id
    fun getRawContactId(): Long {
        // Inserting empty values asks the provider for a new raw contact with defaults, and
        // parseId reads the numeric id at the end of the returned URI.
        val contentValues = ContentValues()
        val rawContactUri = contentResolver.insert(ContactsContract.RawContacts.CONTENT_URI, contentValues)
        return ContentUris.parseId(rawContactUri)
    }

    fun insertContactDisplayName(addContactsUri: Uri, rawContactId: Long, displayName: String) {
        val contentValues = ContentValues()

        contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
        // MIMETYPE tells the Data table that this row is a structured name, so the value is stored
        // as the given name.
        contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
        contentValues.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, displayName)
        contentResolver.insert(addContactsUri, contentValues)

    }
    fun insertContactPhoneNumber(addContactsUri: Uri, rawContactId: Long, phoneNumber: String?) {
        val contentValues = ContentValues()

        contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
        contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
        contentValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
        // The number is stored as a mobile phone row on the same raw contact.
        contentValues.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
        contentResolver.insert(addContactsUri, contentValues)

    }

    private fun contactExists(phone: String?): Boolean {
        var name: String? = null
        var query: Cursor? = null
        try {
            // The number is URI-encoded so characters such as '+' or spaces stay within the one
            // lookup path segment.
            val uri: Uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone))
            val projection: Array<String> = arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME)
            query = contentResolver.query(uri, projection, null, null, null)
            if (query != null) {
                if (query.moveToFirst()) {
                    name = query.getString(query.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME))
                }
            }
        } finally {
            // The cursor is closed in finally, so it is released even if the query or the read
            // throws.
            query?.close()
        }

        // The number counts as a contact exactly when the first lookup row supplied a display
        // name.
        return name != null

    }
}
