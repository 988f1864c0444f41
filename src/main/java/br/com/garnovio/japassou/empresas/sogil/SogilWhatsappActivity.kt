/*
 * Lets the user write a subject and message and send it to the current company's WhatsApp number,
 * and offers to add that number to the device contacts. onCreate loads the layout, toolbar and an
 * interstitial ad, which onDestroy shows. initViews wires a validator so that pressing send builds
 * and sends the message only when the message field is filled. It then checks contact permissions.
 * Without them it requests them; with them it looks the number up and, if it is not found, offers
 * a dialog that creates a raw contact and attaches name and phone rows to it.
 */
package br.com.garnovio.japassou.empresas.sogil

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.empresas.traversal.activities.CompanyBaseActivity
import br.com.garnovio.japassou.extensions.hasPermissions
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.extensions.whatsapp
import br.com.bloder.blormlib.Blorm
import br.com.bloder.blormlib.validation.Validations

import kotlinx.android.synthetic.main.activity_sogil_whatsapp.*

import org.jetbrains.anko.alert

class SogilWhatsappActivity: CompanyBaseActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_sogil_whatsapp)
		this.setupToolbar(app.currentCompany, icon = R.drawable.ic_whatsapp)
		initViews()
		app.setupInterstitialAd()
	}

	override fun onDestroy() {
		// The interstitial prepared in onCreate is shown here, before the superclass tears the
		// screen down.
		app.interstitialAdShow();
		super.onDestroy()
	}

	private fun initViews() {
		main_statusbar_space.hide()
		sogil_contact_subject.setItems("Horários", "Informações", "Sugestões", "Elogios", "Reclamações")
		// Preselecting index 0 gives the subject a value before the user picks one.
		sogil_contact_subject.selectedIndex = 0
		sogil_contact_message.requestFocus()
		// onSuccess runs only when the message field passes the filled check; otherwise the given
		// text is reported as the error.
		Blorm.Builder()
			.field(sogil_contact_message).`is`("Falta preencher a Mensagem.", Validations.filled)
			.onSuccess {
				// The asterisks and underscores are WhatsApp bold and italic markers. For example,
				// subject Horários and message Oi produce a bold Assunto header, the line
				// Horários, a bold Mensagem header, the line Oi and an italic footer.
				val m = "*Assunto*:\n${sogil_contact_subject.text}\n\n*Mensagem*:\n${sogil_contact_message.text}\n\n\n\n_enviado via JáPassou?_"
				whatsapp(app.currentCompany.whatsappNumber, m)
			}
			.onSubmit(sogil_contact_btn_send)

		val items = mutableListOf(
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.WRITE_CONTACTS)
		// Creating the contact needs both read and write access. Without them the screen asks for
		// access and stays open for the message.
		if (!hasPermissions(items)) {
			// The callback's second argument decides whether the settings hint dialog is shown.
			requestPermissions(items) { _, showSettings ->
				if (showSettings)
					showSettingsDialog("Para criar automaticamente o contato da SOGIL, será necessária a permissão solicitada.\n\nVá nas configurações e abilite esta permissão.")
			}
		} else {
			// The lookup runs only when both permissions were already held on entry, so a grant
			// made just now is not followed by the contact check in this pass.
			if (!contactExists(app.currentCompany.whatsappNumber))
				alert {
					// A non-cancelable dialog forces the user to pick one of the two buttons.
					isCancelable = false
					title = "Atenção"
					message = "Você precisa ter o celular da SOGIL cadastrado na sua lista de contatos."
					positiveButton("Cadastrar") {
						val addContactsUri = ContactsContract.Data.CONTENT_URI
						// The raw contact has to be inserted first, because both data rows below
						// are keyed by its id.
						val rawContactId = getRawContactId()
						val name = app.currentCompany.name.tuc()
						insertContactDisplayName(addContactsUri, rawContactId, name);

						val phone = app.currentCompany.whatsappNumber
						insertContactPhoneNumber(addContactsUri, rawContactId, phone)

						toastyShow("s", "OK, telefone da SOGIL adicionado aos contatos. Agora é só enviar a mensagem.")
					}
					negativeButton("Agora não") {
						it.dismiss()
					}
				}.show()
		}
	}

	/**
	 * The message argument is ignored; selecting all the text lets new typing replace it.
	 */
	override fun updateContato(message: String) {
		sogil_contact_message.requestFocus()
		sogil_contact_message.selectAll()
	}

	/**
	 * Inserts an empty raw contact row and returns the id parsed from the URI the insert returns.
	 */
	fun getRawContactId(): Long {
		val contentValues = ContentValues()
		val rawContactUri = contentResolver.insert(ContactsContract.RawContacts.CONTENT_URI, contentValues)
		return ContentUris.parseId(rawContactUri)
	}

	/**
	 * Adds a structured-name data row to the raw contact, storing the whole name as the given
	 * name.
	 */
	fun insertContactDisplayName(addContactsUri: Uri, rawContactId: Long, displayName: String?) {
		val contentValues = ContentValues()
		contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)

		contentValues.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		// Put contact name as given name.
		contentValues.put(StructuredName.GIVEN_NAME, displayName);
		contentResolver.insert(addContactsUri, contentValues)
	}

	/**
	 * Adds a phone data row to the raw contact, marked as a mobile number.
	 */
	fun insertContactPhoneNumber(addContactsUri: Uri, rawContactId: Long, phoneNumber: String?) {
		val contentValues = ContentValues()
		contentValues.put(ContactsContract.Data.RAW_CONTACT_ID,
			rawContactId)
		contentValues.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
		// Put phone number value.
		contentValues.put(Phone.NUMBER, phoneNumber);
		// Put phone number type.
		contentValues.put(Phone.TYPE, Phone.TYPE_MOBILE);
		// Insert new contact data into phone contact list.
		contentResolver.insert(addContactsUri, contentValues)
	}

	@SuppressLint("Recycle")
	private fun contactExists(phone: String): Boolean {
		var cursor: Cursor? = null
		var number: String? = null
		try {
			val lookupUri: Uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone))
			cursor = contentResolver.query(lookupUri, arrayOf(ContactsContract.Data.DISPLAY_NAME), null, null, null)
			if (cursor != null)
				if (cursor.moveToFirst())
					number = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME))
		} finally {
			cursor?.close()
		}
		return number != null
	}

}
