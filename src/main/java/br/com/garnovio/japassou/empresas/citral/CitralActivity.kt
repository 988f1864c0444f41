/*
 * Drives the Citral timetable search as a chain of three filter panels: origin, destination, then
 * date. Each step asks the shared HorariosPresenter for data through a job, and the presenter
 * answers through updateOrigens, updateDestinos, updateDias or updateHorarios, which fill the next
 * panel or show a toast when the list is empty. Picking an origin calls setupDestino and picking a
 * destination calls setupDias, which hands date changes to the presenter. Once timetables arrive,
 * CitralTimesActivity opens with request code 10000, and returning from it resets the filter.
 */
package br.com.garnovio.japassou.empresas.citral

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CalendarView
import android.widget.RelativeLayout

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.bases.BaseViewActivity
import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.empresas.citral.adapters.DestinosAdapter
import br.com.garnovio.japassou.empresas.citral.adapters.OrigensAdapter
import br.com.garnovio.japassou.empresas.citral.mvp.HorariosPresenter
import br.com.garnovio.japassou.empresas.traversal.activities.CompanyBaseActivity
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.interfaces.Adapter
import br.com.garnovio.japassou.models.backend.City
import br.com.garnovio.japassou.views.FilterPanelView

import com.google.android.gms.ads.AdView

import kotlinx.serialization.decodeFromString

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.uiThread

class CitralActivity : CompanyBaseActivity () {

	private var presenter = HorariosPresenter()

	override fun onCreate (savedInstanceState : Bundle?) {
		super.onCreate (savedInstanceState)
		setContentView (R.layout.activity_citral)
		setupToolbar (app.currentCompany)
		// The field's initial instance is replaced by the presenter the current company holds once
		// createPresenter gets a HorariosPresenter factory; the cast throws if the company holds
		// another type.
		app.currentCompany.createPresenter ({ HorariosPresenter() })
		presenter = app.currentCompany.pres() as HorariosPresenter
		// Attached so the presenter's update callbacks reach this activity.
		presenter.attachActivity (this@CitralActivity as BaseViewActivity)

		// "{}" leaves filtro as it is, an empty string clears it, and any other value is decoded
		// as a JSON string map; the !! throws if the extra is missing.
		if (intent.getStringExtra ("filter") != "{}") {
			val filter = intent.getStringExtra ("filter")!!
			filtro = if (filter == "") null else json.decodeFromString<Map<String, String>?>(filter)
		}

		initViews ()
		initMessages (tlc(app.currentCompany.name))
		setupOrigens()
	}

	override fun onResume () {
		super.onResume ()
		// Ads are set up only once per activity instance; updateHorarios clears the flag before
		// opening the times screen, so they are set up again after returning.
		if (!alreadyResumed) {
			alreadyResumed = true
			setupAds(findViewById<AdView>(R.id.main_adview))
		}
	}

	override fun onActivityResult (requestCode : Int, resultCode : Int, d: Intent?) {
		super.onActivityResult (requestCode, resultCode, d)
		filterProgressHide ()
		// 10000 is the code used to launch CitralTimesActivity; returning from it clears the
		// shortcut flag and filtro and steps the date panel back, while any other result reloads
		// the origins.
		if (requestCode == 10000) {
			app.`internal`.fromShortcut = false
			filtro                      = null
			findViewById<FilterPanelView>(R.id.citral_panel_data).back()
		} else setupOrigens()
	}

	override fun onBackPressed () {
		// Back steps undo in reverse order: cancel a running load, undo the date filter, close the
		// date panel and reopen the destination list, close the destination panel and reopen the
		// origin list, and only then leave.
		if (findViewById<RelativeLayout>(R.id.main_progress).isShown) { progressHide (); job.cancel() }
		else if (findViewById<FilterPanelView>(R.id.citral_panel_data).isFiltered) findViewById<FilterPanelView>(R.id.citral_panel_data).back()
		else if (findViewById<FilterPanelView>(R.id.citral_panel_data).isOpened) {
			findViewById<FilterPanelView>(R.id.citral_panel_data).close()
			findViewById<FilterPanelView>(R.id.citral_panel_destino).back()
		} else if (findViewById<FilterPanelView>(R.id.citral_panel_destino).isOpened) {
			findViewById<FilterPanelView>(R.id.citral_panel_destino).close()
			findViewById<FilterPanelView>(R.id.citral_panel_origem).back()
		} else super.onBackPressed()
	}

	override fun onCreateOptionsMenu (menu : Menu) : Boolean {
		menuInflater.inflate (R.menu.company_menu, menu)
		return true
	}

	override fun onOptionsItemSelected (item : MenuItem) : Boolean {
		when (item.itemId) {
			R.id.menu_action_www -> startWebActivity (tuc (app.currentCompany.name), app.currentCompany.url)
			// Returns false before reaching super, so the contact item is only acknowledged with a
			// toast.
			R.id.menu_action_contact -> { toastyShow ("i", "Em breve..."); return false }
			R.id.menu_action_cache -> {
				progressShow ("Aguarde, limpando cache.")
				// Entries whose keys start with the company name plus "_" are deleted off the UI
				// thread, then the origin title click clears filtro and reloads origins.
				doAsync {
					CacheManager.delStartsWith(app.currentCompany.name + "_")
					uiThread {
						progressHide ()
						toastyShow ("s", "Cache limpo.")
						findViewById<FilterPanelView>(R.id.citral_panel_origem).performTitleClick()
					}
				}
			}
		}
		return super.onOptionsItemSelected (item)
	}

	override fun onDestroy () {
		// Detached before super.onDestroy, releasing the activity attached in onCreate.
		presenter.detachView()
		super.onDestroy()
	}

	private fun initViews () {
		// A click on the origin title resets the whole chain: the filter is dropped, both later
		// panels close and origins are fetched again.
		findViewById<FilterPanelView>(R.id.citral_panel_origem).onTitleClickListener(object : View.OnClickListener {
			override fun onClick (view : View) {
				filtro = null
				findViewById<FilterPanelView>(R.id.citral_panel_data).close()
				findViewById<FilterPanelView>(R.id.citral_panel_destino).close()
				findViewById<FilterPanelView>(R.id.citral_panel_origem).back()
				setupOrigens()
			}
		})
		// A click on the destination title keeps the chosen origin and returns only the
		// destination panel to its list.
		findViewById<FilterPanelView>(R.id.citral_panel_destino).onTitleClickListener(object : View.OnClickListener {
			override fun onClick (view : View) {
				findViewById<FilterPanelView>(R.id.citral_panel_data).close()
				findViewById<FilterPanelView>(R.id.citral_panel_destino).back()
			}
		})
		findViewById<FilterPanelView>(R.id.citral_panel_data).onTitleClickListener(object : View.OnClickListener {
			override fun onClick (view : View) {
				findViewById<FilterPanelView>(R.id.citral_panel_data).back()
			}
		})
	}

	private fun setupOrigens() {
		progressShow ()
		// The job is kept so onBackPressed can cancel the load.
		job = presenter.retrieveOrigens ()
	}

	override fun updateOrigens (message : String) {
		if (presenter.origens.isEmpty()) {
			filterProgressHide ()
			toastyShow ("n",
				"<strong>sem origens disponíveis no momento.</strong>" + message)
		} else {
			// Each origin row calls setupDestino when picked, and filtro is handed to the panel
			// together with the list.
			findViewById<FilterPanelView>(R.id.citral_panel_origem).listAdapter(OrigensAdapter(presenter.origens, ::setupDestino), filtro)
			filterProgressHide ()
		}
	}

	private fun setupDestino (source: City) {
		filterProgressShow ()
		// The origin is stored on the presenter before retrieveDestinos is started.
		presenter.origem = source
		findViewById<FilterPanelView>(R.id.citral_panel_origem).update(presenter.origem.text)
		job = presenter.retrieveDestinos ()
	}

	override fun updateDestinos (message : String) {
		if (presenter.destinos.isEmpty()) {
			filterProgressHide()
			findViewById<FilterPanelView>(R.id.citral_panel_destino).close()
			toastyShow ("n",
				"<strong>sem destinos para esta origem no momento.</strong>" + message)
		} else {
			findViewById<FilterPanelView>(R.id.citral_panel_destino).open()
			findViewById<FilterPanelView>(R.id.citral_panel_destino).listAdapter(DestinosAdapter(presenter.destinos, ::setupDias), filtro)
			filterProgressHide()
		}
	}

	private fun setupDias (destination: City) {
		presenter.destino = destination
		findViewById<FilterPanelView>(R.id.citral_panel_destino).update(presenter.destino.text)
		findViewById<FilterPanelView>(R.id.citral_panel_data).open()
		// The presenter itself receives date changes, so this cast throws unless it implements
		// CalendarView.OnDateChangeListener.
		findViewById<FilterPanelView>(R.id.citral_panel_data).onDateChangeListener(presenter as CalendarView.OnDateChangeListener)
	}

	override fun updateDias (message : String) { setupHorarios() }

	private fun setupHorarios() {
		filterProgressShow("Aguarde,<br>obtendo os horários.")
		findViewById<FilterPanelView>(R.id.citral_panel_data).update(presenter.dataF)
		// retrieveShare gets the company name, "SEM" and a block that starts retrieveHorarios and
		// stores its job.
		retrieveShare(app.currentCompany.name, "SEM") { job = presenter.retrieveHorarios () }
	}

	override fun updateHorarios (message : String) {
		if (presenter.horarios.isEmpty()) {
			progressHide (tag = "CitralActivity.updateHorarios.isEmpty")
			// With no timetables the date panel steps back so another date can be chosen.
			findViewById<FilterPanelView>(R.id.citral_panel_data).back()
			toastyShow ("n", "<strong>sem horários para esta data no momento.</strong>" + message)
		} else {
			alreadyResumed = false
			startActivityForResult<CitralTimesActivity>(10000)
			progressHide (tag = "CitralActivity.updateHorarios.isEmpty")
		}
	}
}
