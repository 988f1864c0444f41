package br.com.garnovio.japassou.empresas.sogal

import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.RawContacts
import android.widget.EditText
import android.widget.ImageView
import android.widget.Space

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.empresas.traversal.activities.CompanyBaseActivity
import br.com.garnovio.japassou.extensions.hasPermissions
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.extensions.whatsapp
import br.com.bloder.blormlib.Blorm
import br.com.bloder.blormlib.validation.Validations

import com.jaredrummler.materialspinner.MaterialSpinner

import org.jetbrains.anko.alert

/**
 * Screen for sending a WhatsApp message to the current company's number. It also offers to save
 * that number as a contact.
 */
class SogalWhatsappActivity : CompanyBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_sogal_whatsapp)
        setupToolbar(this.app.currentCompany, icon = R.drawable.ic_whatsapp)
        initViews()
        this.app.setupInterstitialAd()
    }

    override fun onDestroy() {
        // The interstitial prepared in onCreate is shown as this screen is torn down.
        this.app.interstitialAdShow()
        super.onDestroy()
    }

    private fun initViews() {
        findViewById<Space>(R.id.main_statusbar_space).hide()
        findViewById<MaterialSpinner>(R.id.sogal_contact_subject).setItems(
            "Sugestões/Elogios/Críticas",
            "Reclamações",
            "Dúvidas"
        )
        // Preselecting the first subject means the composed message always has a subject line.
        findViewById<MaterialSpinner>(R.id.sogal_contact_subject).selectedIndex = 0
        findViewById<EditText>(R.id.sogal_contact_message).requestFocus()
        Blorm.Builder()
            .field(findViewById<EditText>(R.id.sogal_contact_message))
            .`is`("Falta preencher a Mensagem.", Validations.filled)
            .onSuccess {
                // In WhatsApp text, *asterisks* make the labels bold and _underscores_ make the
                // footer italic.
                whatsapp(
                    app.currentCompany.whatsappNumber,
                    "*Assunto*:\n" + findViewById<MaterialSpinner>(R.id.sogal_contact_subject).text + "\n\n" +
                            "*Mensagem*:\n" + findViewById<EditText>(R.id.sogal_contact_message).text + "\n\n\n\n" +
                            "_enviado via JáPassou?_"
                )
            }
            .onSubmit(findViewById<ImageView>(R.id.sogal_contact_btn_send))

        // add the telephone of "SOGAL" to contact to easly send Whatsapp Message
        val permissions = mutableListOf(
            android.Manifest.permission.READ_CONTACTS,
            android.Manifest.permission.WRITE_CONTACTS
        )
        // Without both contact permissions the screen requests them and stays open for the
        // message. The contact check therefore runs only on a later visit once both are granted.
        if (!hasPermissions(permissions)) {
            requestPermissions(permissions) { _, denied ->
                if (denied) {
                    showSettingsDialog(
                        "Para criar automaticamente o contato da SOGAL, será necessária a permissão solicitada." +
                                "\n\nVá nas configurações e abilite esta permissão."
                    )
                }
            }
            return
        }
        // If the number already resolves to a saved contact, no prompt is shown.
        if (contactExists(app.currentCompany.whatsappNumber)) return

        alert {
            // The dialog can't be dismissed by tapping outside, so the user must pick one of the
            // two buttons.
            isCancelable = false
            title = "Atenção"
            message = "Você precisa ter o celular da SOGAL cadastrado na sua lista de contatos."
            positiveButton("Cadastrar") {
                // The raw contact has to exist first, because the name row and the phone row both
                // point at its id.
                val addContactsUri = ContactsContract.Data.CONTENT_URI
                // Get the system assigned raw contact id.
                val rawContactId = getRawContactId()

                // Add contact name data.
                insertContactDisplayName(addContactsUri, rawContactId, app.currentCompany.name.tuc())

                // Add contact phone data.
                insertContactPhoneNumber(addContactsUri, rawContactId, app.currentCompany.whatsappNumber)
                toastyShow("s", "OK, telefone da SOGAL adicionado aos contatos. Agora é só enviar a mensagem.")
            }
            negativeButton("Agora não") {
                it.dismiss()
            }
        }.show()
    }

    /**
     * Focusing and selecting the whole message means the next typing replaces it.
     */
    override fun updateContato(message: String) {
        findViewById<EditText>(R.id.sogal_contact_message).requestFocus()
        findViewById<EditText>(R.id.sogal_contact_message).selectAll()
    }

    /**
     * Every call inserts a new, empty raw contact and returns the numeric id from the end of the
     * returned URI.
     */
    fun getRawContactId(): Long {
        // Inser an empty contact.
        val contentValues = ContentValues()
        val rawContactUri = this.contentResolver.insert(RawContacts.CONTENT_URI, contentValues)
        // Get the newly created contact raw id.
        return ContentUris.parseId(rawContactUri)
    }

    // Insert new contact name, stored as the given name.
    internal fun insertContactDisplayName(
        addContactsUri: Uri,
        rawContactId: Long,
        displayName: String
    ) {
        // Only the given name is filled. The company name ends up as the first name.
        val contentValues = ContentValues()

        contentValues.put(
            ContactsContract.Data.RAW_CONTACT_ID,
            rawContactId
        )

        // Each contact must has an mime type to avoid java.lang.IllegalArgumentException: mimetype is null.
        contentValues.put(
            ContactsContract.Data.MIMETYPE,
            StructuredName.CONTENT_ITEM_TYPE
        )

        // Put contact given name value.
        contentValues.put(
            StructuredName.GIVEN_NAME,
            displayName
        )
        contentResolver.insert(addContactsUri, contentValues)
    }

    // Insert new contact mobile number.
    internal fun insertContactPhoneNumber(
        addContactsUri: Uri,
        rawContactId: Long,
        phoneNumber: String
    ) {
        // Create a ContentValues object.
        val contentValues = ContentValues()

        // Each contact must has an id to avoid java.lang.IllegalArgumentException: raw_contact_id is null
        contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)

        // Each contact must has an mime type to avoid java.lang.IllegalArgumentException: mimetype is null.
        contentValues.put(
            ContactsContract.Data.MIMETYPE,
            Phone.CONTENT_ITEM_TYPE
        )

        // Put phone number value.
        contentValues.put(Phone.NUMBER, phoneNumber)

        // Mobile phone type.
        val phoneContactType = Phone.TYPE_MOBILE

        // Put phone type value.
        contentValues.put(Phone.TYPE, phoneContactType)

        // Insert new contact data into phone contact list.
        contentResolver.insert(addContactsUri, contentValues)
    }

    private fun contactExists(phone: String): Boolean {
        // The number is URI-encoded so characters such as '+' survive as a path segment in the
        // lookup.
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone))
        val mPhoneNumberProjection = arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME)
        var cur: Cursor? = null
        var name: String? = null
        try {
            cur = contentResolver.query(
                uri, mPhoneNumberProjection,
                null, null, null
            )
            // Only the first match is read, because any match is enough to count as existing.
            if (cur != null && cur.moveToFirst()) {
                name = cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME))
            }
        } finally {
            // The cursor is closed even when the query or the read throws.
            cur?.close()
        }
        // A contact counts as existing only when its display name came back non-null.
        return name != null
    }
}
