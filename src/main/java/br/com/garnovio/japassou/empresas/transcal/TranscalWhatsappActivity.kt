/*
 * Lets the user write a message to the current company's WhatsApp number and offers to save that
 * number as a phone contact. initViews sets up the subject list and validates that the message is
 * filled. On submit it builds a formatted text and passes it to the whatsapp extension. It then
 * checks for the contacts permissions and returns early if they are missing. Otherwise it looks
 * the number up in the contacts and, if no match is found, shows a dialog. Accepting the dialog
 * creates a raw contact and attaches a name row and a mobile phone row to it through
 * ContactsContract.
 */
package br.com.garnovio.japassou.empresas.transcal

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
import kotlinx.android.synthetic.main.activity_transcal_whatsapp.*
import org.jetbrains.anko.alert

class TranscalWhatsappActivity : CompanyBaseActivity() {

    // ---------------------------------------------------------------------------------------------
    // onCreate()
    // ---------------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_transcal_whatsapp)

        setupToolbar(app.currentCompany,
                icon = R.drawable.ic_whatsapp)

        initViews()

        app.setupInterstitialAd()
    }

    override fun onDestroy() {
        // The interstitial prepared in onCreate is shown before super.onDestroy runs.
        app.interstitialAdShow()
        super.onDestroy()
    }

    private fun initViews() {

        main_statusbar_space.hide()

        transcal_contact_subject.setItems("Horários", "Informações", "Sugestões", "Elogios", "Reclamações")

        // Preselecting the first subject ensures the subject text is never empty when the message
        // is built.
        transcal_contact_subject.selectedIndex = 0

        transcal_contact_message.requestFocus()

        Blorm.Builder()

                .field(transcal_contact_message)
                .`is`("Falta preencher a Mensagem.", Validations.filled)
                .onSuccess(object : Action {
                    override fun call() {

                        // The asterisks and underscores are WhatsApp bold and italic markup. For
                        // example, subject "Horários" and message "oi" give
                        // "*Assunto*:\nHorários\n\n*Mensagem*:\noi\n\n\n\n_enviado via
                        // JáPassou?_".
                        val message = "*Assunto*:\n${transcal_contact_subject.text}" +
                                "\n\n*Mensagem*:\n${transcal_contact_message.text}" +
                                "\n\n\n\n_enviado via JáPassou?_"

                        whatsapp(app.currentCompany.whatsappNumber, message)
                    }
                })
                .onSubmit(transcal_contact_btn_send)


        /*
         * Adicionando contato
         */

        val permissoes1 = mutableListOf(
                android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.WRITE_CONTACTS)

        // Both permissions are needed to look up and insert contacts. The callback only reacts to
        // a denial, so even if the user grants access here, the lookup and the dialog below are
        // skipped on this visit.
        if (!this.hasPermissions(permissoes1)) {
            requestPermissions(permissoes1) { _, denied ->
                if (denied) {
                    showSettingsDialog("Para criar automaticamente o contato da TRANSCAL, será necessária a permissão solicitada.\n\nVá nas configurações e abilite esta permissão.")
                }
            }
            // The message can still be sent; the contact is offered on a visit once permission is
            // granted.
            return
        }

        // verificando se o número de Whatsapp da TRANSCAL já existe na lista de contatos
        if (contactExists(app.currentCompany.whatsappNumber)) {
            // ok, já existe. deixa assim mesmo :-)
            return
        }

        // número ainda não salvo, avisa o usuário e oferece a possibilidade de salvar
        alert {
            // The dialog cannot be closed by tapping outside it or pressing back, so the user has
            // to pick one of the two buttons.
            isCancelable = false

            title = "Atenção"
            message = "Você precisa ter o celular da TRANSCAL cadastrado na sua lista de contatos."

            positiveButton("Cadastrar") {
                // The raw contact has to be created first, because both data rows reference its
                // id. Both rows go to ContactsContract.Data.
                val addContactsUri = ContactsContract.Data.CONTENT_URI
                val rawContactId = getRawContactId()
                insertContactDisplayName(
                        addContactsUri
                        , rawContactId, app.currentCompany.name.tuc())
                insertContactPhoneNumber(
                        addContactsUri
                        , rawContactId, app.currentCompany.whatsappNumber)

                // The success toast is shown without checking the results of the inserts above.
                toastyShow("s", "OK, telefone da TRANSCAL adicionado aos contatos. Agora é só enviar a mensagem.")
            }

            // Declining only closes the dialog. Nothing is stored, so the offer appears again the
            // next time this screen opens with permission granted.
            negativeButton("Agora não") { it.dismiss() }

        }.show()
    }

    /**
     * The message argument is ignored. The method refocuses the message field and selects all of
     * its text.
     */
    override fun updateContato(message: String) {
        transcal_contact_message.requestFocus()
        transcal_contact_message.selectAll()
    }


    // ---------------------------------------------------------------------------------------------
    // internal methods
    // ---------------------------------------------------------------------------------------------

    fun getRawContactId(): Long {
        // Inserir novo raw contact id
        val contentValues = ContentValues()
        // Inserting empty values into RawContacts creates a new, empty raw contact.
        // ContentUris.parseId reads the numeric id from the end of the returned URI. The !! throws
        // if the insert returns null.
        val rawContactUri = contentResolver.insert(
                ContactsContract.RawContacts.CONTENT_URI, contentValues)

        // Retoma o id do raw contact que acabou de entrar.
        return ContentUris.parseId(rawContactUri!!)
    }

    /**
     * Insere o nome do contato
     */
    internal fun insertContactDisplayName(addContactsUri: Uri
                                          , rawContactId: Long
                                          , displayName: String) {

        // This row links the name to the raw contact through RAW_CONTACT_ID and marks itself as a
        // StructuredName row through MIMETYPE.
        val contentValues = ContentValues()

        // Cada parte de uma linha e chamada de
        // Content provider e tem um tipo MIME. Neste caso StructuredName
        contentValues.put(
                ContactsContract.Data.RAW_CONTACT_ID,
                rawContactId
        )
        // The whole display name is stored as GIVEN_NAME, with no family name.
        contentValues.put(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
        )

        // Adiciona o nome na linha
        contentValues.put(
                ContactsContract.CommonDataKinds
                        .StructuredName.GIVEN_NAME, displayName
        )

        // Escreve a linha
        contentResolver.insert(addContactsUri, contentValues)
    }

    /**
     * Insere um número de telefone para o contato.
     */
    internal fun insertContactPhoneNumber(addContactsUri: Uri
                                          , rawContactId: Long
                                          , phoneNumber: String) {

        // Cria uma linha nova.
        val contentValues = ContentValues()

        // Cada parte de uma linha e chamada de Content
        // provider e tem um tipo MIME. Neste caso um Phone
        contentValues.put(
                ContactsContract.Data.RAW_CONTACT_ID,
                rawContactId
        )
        // A Phone-typed row on the same raw contact carries the number, marked as TYPE_MOBILE.
        contentValues.put(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
        )

        // Adiciona ne numero na linha adequadamente
        contentValues.put(
                ContactsContract.CommonDataKinds.Phone.NUMBER
                , phoneNumber
        )

        // Tipo de contato  (HOME, WORK, etc)
        contentValues.put(
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds
                        .Phone.TYPE_MOBILE
        )

        // Insere a linha
        contentResolver.insert(
                addContactsUri,
                contentValues
        )
    }

    /**
     * The lookup is by phone number, not by name. Contacts matches the number against its stored
     * numbers, and the number is URI-encoded so characters such as "+" or spaces survive in the
     * path.
     */
    private fun contactExists(phone: String): Boolean {
        var cur: Cursor? = null
        var number: String? = null
        try {
            cur = contentResolver.query(
                    Uri.withAppendedPath(
                            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(phone)
                    ),
                    arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME),
                    null,
                    null,
                    null
            )
            // A null cursor or a result with no rows leaves number null, so the method returns
            // false. Despite its name, number holds the matched contact's display name.
            if (cur != null && cur.moveToFirst()) {
                number = cur.getString(
                        cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)
                )
            }

        } finally {
            // The cursor is closed in finally so it is released even if the query or the getString
            // call throws.
            cur?.close()
        }
        // The method returns true only when the first match has a non-null display name.
        return number != null
    }
}
