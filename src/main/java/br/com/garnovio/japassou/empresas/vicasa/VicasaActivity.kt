/*
 * Drives a step-by-step timetable lookup: the user picks an origin, then a destination, a service
 * and a line, and the app fetches the schedules for that choice. Each setup method stores the pick
 * in the shared presenter, puts its text on the panel title and starts a presenter request,
 * keeping the handle in job. The presenter answers through the matching update method. That method
 * either shows a toast and steps back when the list is empty, or opens the next panel with an
 * adapter whose click calls the next setup method. A decoded filter map is passed to every
 * adapter, and a schedule result opens VicasaTimesActivity.
 */
package br.com.garnovio.japassou.empresas.vicasa

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.data.db.CacheManager
import br.com.garnovio.japassou.empresas.traversal.activities.CompanyBaseActivity
import br.com.garnovio.japassou.empresas.vicasa.adapters.DestinosAdapter
import br.com.garnovio.japassou.empresas.vicasa.adapters.LinhasAdapter
import br.com.garnovio.japassou.empresas.vicasa.adapters.OrigensAdapter
import br.com.garnovio.japassou.empresas.vicasa.adapters.ServicosAdapter
import br.com.garnovio.japassou.empresas.vicasa.mvp.HorariosPresenter
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.backend.City
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Service
import kotlinx.android.synthetic.main.activity_vicasa.*
import kotlinx.serialization.decodeFromString
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.uiThread

class VicasaActivity : CompanyBaseActivity()
{
	//	region private accessors
	private var presenter = HorariosPresenter()
	//  endregion

	//	region override fun lifecycle
	override fun onCreate( savedInstanceState: Bundle? )
	{
		super.onCreate( savedInstanceState )
		setContentView( R.layout.activity_vicasa )

		setupToolbar( app.currentCompany )
		// The factory builds a presenter for the company, and pres() hands it back. The cast
		// requires that object to be a HorariosPresenter, otherwise it throws ClassCastException.
		app.currentCompany.createPresenter { HorariosPresenter() }
		presenter = app.currentCompany.pres() as HorariosPresenter
		presenter.attachActivity( this )

		// An extra equal to "{}" leaves filtro as it was. Any other value is decoded as a
		// string-to-string map, for example {"a":"b"} becomes a one-entry map.
		if ( intent.getStringExtra( "filter" ) != "{}" ) {
			val filter = intent.getStringExtra( "filter" )!!
			// an empty extra means no filter at all
			filtro = if ( filter == "" ) null else json.decodeFromString<Map<String, String>?>( filter )
		}

		initViews()
		initMessages( app.currentCompany.name.tlc() )
		setupOrigens()
	}

	override fun onResume()
	{
		super.onResume()
		// Ads are set up on the first resume only. updateHorarios resets the flag before opening
		// the times screen, so the ads are set up again after returning from it.
		if ( alreadyResumed.equals( false ) ) {
			alreadyResumed = true
			setupAds( main_adview )
		}
	}

	override fun onActivityResult( requestCode: Int, resultCode: Int, d: Intent? )
	{
		super.onActivityResult( requestCode, resultCode, d )
		filterProgressHide()
		// 10000 is the request code used when launching VicasaTimesActivity. Returning from it
		// drops the filter and steps the line panel back. Any other result reloads the origins
		// from scratch.
		when ( requestCode )
		{
			10000 ->
			{
				app.internal.fromShortcut = false
				filtro = null
				vicasa_panel_linha.back()
			}
			else ->
				setupOrigens()
		}
	}

	override fun onBackPressed()
	{
		// Back first cancels a running request. Otherwise it unwinds from the deepest open panel:
		// a filtered line list is stepped back, and an open panel is closed while the one above it
		// is stepped back.
		if ( main_progress.isShown ) {
			progressHide()
			job.cancel()
		}
		else if ( vicasa_panel_linha.isFiltered )
			vicasa_panel_linha.back()
		else if ( vicasa_panel_linha.isOpened ) {
			vicasa_panel_linha.close()
			vicasa_panel_servico.back()
		}
		else if ( vicasa_panel_servico.isOpened ) {
			vicasa_panel_servico.close()
			vicasa_panel_destino.back()
		}
		else if ( vicasa_panel_destino.isOpened ) {
			vicasa_panel_destino.close()
			vicasa_panel_origem.back()
		}
		else
			super.onBackPressed()
	}
	//	endregion

	//	region override fun hud menu
	override fun onCreateOptionsMenu( menu: Menu ): Boolean
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		menuInflater.inflate( R.menu.company_menu, menu )
		return true
	}

	override fun onOptionsItemSelected( item: MenuItem ): Boolean
	{
		when ( item.itemId )
		{
			R.id.menu_action_www ->
				startWebActivity( app.currentCompany.name.tuc(), app.currentCompany.url )
			R.id.menu_action_contact ->
			{
				toastyShow("i", "Em breve...")
				// Returning here skips the call to super for this item.
				return false
			}
			R.id.menu_action_cache ->
			{
				progressShow( "Aguarde, limpando cache." )
				// Cache keys are deleted on a background thread by their company prefix. Back on
				// the UI thread, clicking the origin title runs its listener, which clears the
				// filter and reloads the origins.
				doAsync {
					CacheManager.delStartsWith( "${app.currentCompany.nameF}_" )
					uiThread {
						progressHide()
						toastyShow("s", "Cache limpo.")
						vicasa_panel_origem.performTitleClick()
					}
				}
			}
		}
		return super.onOptionsItemSelected( item )
	}
	//	endregion

	//	region override fun cycle
	override fun onDestroy()
	{
		presenter.detachView()
		super.onDestroy()
	}
	//	endregion

	//	region private fun init
	private fun initViews()
	{
		// Each title click closes every panel below it and steps its own panel back. The origin
		// title also clears the filter and refetches, which makes it a full reset.
		vicasa_panel_origem.onTitleClickListener( View.OnClickListener {
			filtro = null
			vicasa_panel_linha.close()
			vicasa_panel_servico.close()
			vicasa_panel_destino.close()
			vicasa_panel_origem.back()
			setupOrigens()
		} )
		vicasa_panel_destino.onTitleClickListener( View.OnClickListener {
			vicasa_panel_linha.close()
			vicasa_panel_servico.close()
			vicasa_panel_destino.back()
		} )
		vicasa_panel_servico.onTitleClickListener( View.OnClickListener {
			vicasa_panel_linha.close()
			vicasa_panel_servico.back()
		} )
		vicasa_panel_linha.onTitleClickListener( View.OnClickListener {
			vicasa_panel_linha.back()
		} )
	}
	//	endregion

	//	region HorariosView implements
	//    region fun origens
	private fun setupOrigens()
	{
		progressShow()
		// Keeping the handle lets onBackPressed cancel this request while the progress view is up.
		job = presenter.retrieveOrigens()
	}
	override fun updateOrigens( message: String )
	{
		// Every update method follows this shape: if the presenter list is empty, show a toast and
		// return to the previous panel. Otherwise fill the panel, where a click on an item chains
		// to the next step.
		if ( presenter.origens.isEmpty() ) {
			filterProgressHide()
			toastyShow( "n", "<strong>sem origens disponíveis no momento.</strong>$message" )
		}
		else {
			vicasa_panel_origem.listAdapter(
				OrigensAdapter( presenter.origens )
				{ origem -> setupDestinos( origem ) },
				filtro
			)
			filterProgressHide()
		}
	}
	//	endregion
	//    region fun destinos
	private fun setupDestinos( origem: City )
	{
		filterProgressShow()
		presenter.origem = origem
		vicasa_panel_origem.update( presenter.origem.text )
		job = presenter.retrieveDestinos()
	}
	override fun updateDestinos( message: String )
	{
		if ( presenter.destinos.isEmpty() ) {
			filterProgressHide()
			// With no destinations, the origin panel is stepped back so another origin can be
			// picked.
			vicasa_panel_origem.back()
			toastyShow( "n", "<strong>sem destinos disponíveis no momento.</strong>$message" )
		}
		else {
			vicasa_panel_destino.open()
			vicasa_panel_destino.listAdapter(
				DestinosAdapter( presenter.destinos )
				{ destino -> setupServicos( destino ) },
				filtro
			)
			filterProgressHide()
		}
	}
	//	endregion
	//    region fun servicos
	private fun setupServicos( destino: City )
	{
		filterProgressShow()
		presenter.destino = destino
		vicasa_panel_destino.update( presenter.destino.text )
		job = presenter.retrieveServicos()
	}
	override fun updateServicos( message: String )
	{
		if ( presenter.servicos.isEmpty() ) {
			filterProgressHide()
			vicasa_panel_destino.back()
			toastyShow( "n", "<strong>sem serviços disponíveis no momento.</strong>$message" )
		}
		else {
			vicasa_panel_servico.open()
			vicasa_panel_servico.listAdapter(
				ServicosAdapter( presenter.servicos )
				{ servico -> setupLinhas( servico ) },
				filtro
			)
			filterProgressHide()
		}
	}
	//	endregion
	//    region fun linhas
	private fun setupLinhas( servico: Service )
	{
		filterProgressShow()
		presenter.servico = servico
		vicasa_panel_servico.update( presenter.servico.text )
		job = presenter.retrieveLinhas()
	}
	override fun updateLinhas( message: String )
	{
		if ( presenter.linhas.isEmpty() ) {
			filterProgressHide()
			vicasa_panel_servico.back()
			toastyShow( "n", "<strong>sem linhas disponíveis no momento.</strong>$message" )
		}
		else {
			vicasa_panel_linha.open()
			vicasa_panel_linha.listAdapter(
				LinhasAdapter( presenter.linhas )
				{ linha -> setupHorarios( linha ) },
				filtro
			)
			filterProgressHide()
		}
	}
	//	endregion
	//    region fun horarios
	private fun setupHorarios( linha: Line )
	{
		filterProgressShow( "Aguarde,<br>obtendo os horários." )
		presenter.linha = linha
		vicasa_panel_linha.update( presenter.linha.text )
		// The schedules are requested only inside the retrieveShare callback, which receives the
		// company name and the service's textF.
		retrieveShare( app.currentCompany.name, presenter.servico.textF )
		{
			job = presenter.retrieveHorarios()
		}
	}
	override fun updateHorarios( message: String )
	{
		if ( presenter.horarios.isEmpty() ) {
			progressHide( tag = "VicasaActivity.updateHorarios.isEmpty" )
			vicasa_panel_linha.back()
			toastyShow( "n", "<strong>sem horários disponíveis no momento.</strong>$message" )
		}
		else {
			// The flag is cleared before the times screen opens, so the next onResume sets up the
			// ads again, and the 10000 result code routes back through onActivityResult.
			alreadyResumed = false
			startActivityForResult<VicasaTimesActivity>( 10000 )
			progressHide( tag = "VicasaActivity.updateHorarios.isEmpty" )
		}
	}
	//	endregion
	//	endregion
}
