/*
 * Shows the timetable for one bus line chosen through HorariosPresenter, with two chip groups for
 * direction and day type, and lists the matching Schedule entries. onCreate takes the presenter
 * from the current company, sets the toolbar, picks defaults from today's date and hour, builds
 * the adapter and wires the listeners; onResume then runs filterHorarios, which refills the
 * inherited filtered list, inserts ad rows and scrolls to the row found by searchForNearHour. The
 * sentido and dias codes are shared state: the chip listeners write them, and filtering, sharing
 * and saving read them. Sharing a departure writes to app.internal and starts LocationService.
 */
package br.com.garnovio.japassou.empresas.guaiba

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.BounceInterpolator
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.empresas.guaiba.adapters.HorariosAdapter
import br.com.garnovio.japassou.empresas.guaiba.mvp.HorariosPresenter
import br.com.garnovio.japassou.empresas.traversal.activities.ScheduleBaseActivity
import br.com.garnovio.japassou.enums.Days
import br.com.garnovio.japassou.enums.Directions
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.asString
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.SharedData
import br.com.garnovio.japassou.models.Shortcut
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.services.LocationService
import com.adroitandroid.chipcloud.ChipListener
import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import khronos.Dates
import khronos.beginningOfDay
import khronos.endOfDay
import khronos.hours
import khronos.isSaturday
import khronos.isSunday
import khronos.plus
import khronos.rangeTo
import kotlinx.android.synthetic.main.activity_guaiba_times.*
import kotlinx.serialization.encodeToString
import org.jetbrains.anko.alert

class GuaibaTimesActivity : ScheduleBaseActivity() {
	/**
	 * Only a placeholder until onCreate replaces it with the current company's presenter, which
	 * must be a HorariosPresenter or the cast throws.
	 */
	var presenter = HorariosPresenter()

	private var adapter: HorariosAdapter? = null
	var filter: MutableMap<String, String> = mutableMapOf()
	private var servico = ""
	private val servicos: MutableList<String> = mutableListOf()
	/**
	 * Direction code: "BC" matches chip index 0 (BAIRRO-CENTRO) and "CB" matches index 1
	 * (CENTRO-BAIRRO).
	 */
	var sentido = "BC"
	/**
	 * Day code: "UTE", "SAB" and "DOM" match chip indices 0, 1 and 2.
	 */
	var dias = "UTE"

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_guaiba_times)

		app.setupInterstitialAd()

		presenter = app.currentCompany.pres() as HorariosPresenter

		// For a line text "A - B" with origin "A", both are passed through tuc and the prefix "A -
		// " is removed, leaving "B". Any failure is recorded and a placeholder title is used.
		val linhaDesc = try {
			if (presenter.linha.text.contains("-")) presenter.linha.text.tuc().replace(presenter.origem.text.tuc() + " - ", "") else presenter.linha.text.tuc()
		} catch (e: Exception) {
			App.invoke().crashlytics.recordException(e)
			"LINHA ESCOLHIDA"
		}
		// If building the toolbar from the line fails, it is built again with only the company
		// name and a generic subtitle.
		try {
			setupToolbar(app.currentCompany, linhaDesc, "<i>" + presenter.linha.id.tuc() + "</i>")
		} catch (e: Exception) {
			App.invoke().crashlytics.recordException(e)
			setupToolbar(null, app.currentCompany.name.tuc(), "Horários")
		}
		// initDefaults must run before initViews, because initViews selects the chips from the
		// sentido and dias it sets.
		initDefaults()
		initViews()
		initListeners()
	}

	override fun onResume() {
		super.onResume()
		filterHorarios(dias, sentido)
		initLocation()
	}

	override fun onDestroy() {
		// The interstitial ad is shown as the screen goes away, before the base teardown.
		app.interstitialAdShow()
		super.onDestroy()
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.schedule_menu, menu)
		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			R.id.schedule_action_share -> {
				val linhaDesc = if (presenter.linha.text.contains("-")) presenter.linha.text.tuc().replace(presenter.origem.text.tuc() + " - ", "") else presenter.linha.text.tuc()
				// filterIsInstance keeps only Schedule rows, so ad rows added by insertAds are
				// left out of the PDF.
				sendAsPDF(filtered.filterIsInstance<Schedule>() as MutableList<Schedule>, presenter.linha.service, linhaDesc, Directions.get(sentido), Days.get(dias))
			}
			R.id.schedule_action_save -> {
				// Each presenter selection is stored as JSON, or an empty string when null, and
				// the map is handed to the shortcut dialog.
				filter = mutableMapOf(
					"tipo" to if (presenter.tipo == null) "" else json.encodeToString(presenter.tipo),
					"origem" to if (presenter.origem == null) "" else json.encodeToString(presenter.origem),
					"destino" to if (presenter.destino == null) "" else json.encodeToString(presenter.destino),
					"servico" to if (presenter.servico == null) "" else json.encodeToString(presenter.servico),
					"linha" to if (presenter.linha == null) "" else json.encodeToString(presenter.linha)
				)
				initShortcutSaveDialog(app.currentCompany.name, filter, presenter.linha.nome.asHtml())
			}
		}
		return super.onOptionsItemSelected(item)
	}

	private fun initDefaults() {
		// Saturday gives "SAB", Sunday "DOM", and any other day "UTE".
		dias = when {
			Dates.today.isSaturday() -> "SAB"
			Dates.today.isSunday() -> "DOM"
			else -> "UTE"
		}

		// From noon (start of day plus 12 hours) to the end of the day the default is "CB". At
		// 14:00 CENTRO-BAIRRO is selected, and at 09:00 BAIRRO-CENTRO.
		sentido = when {
			Dates.today in Dates.today.beginningOfDay.plus(12.hours)..Dates.today.endOfDay -> "CB"
			else -> "BC"
		}

		var preSche = SharedData()
		// When a search is stored, its JSON filter is parsed and its "sharedData" entry supplies
		// the hour and id to carry over. Otherwise both come from an empty SharedData.
		if (app.internal.search != null) {
			filter = Gson().fromJson<MutableMap<String, String>>(
				app.internal.search!!.filter,
				object : TypeToken<MutableMap<String, String?>>() {}.type
			)
			preSche = Gson().fromJson(filter["sharedData"], SharedData::class.java)
		}

		// The shared record is rebuilt from the current company, defaults and line, keeping only
		// hour and id from the stored search.
		app.internal.sharedData = SharedData(
			company = app.currentCompany.name,
			direction = sentido.tuc(),
			days = dias.tuc(),
			lineID = presenter.linha.value.tuc(),
			line = presenter.linha.text.tuc(),
			hour = preSche.hour,
			id = preSche.id
		)
		// "COM" is used when reading the service throws.
		app.internal.sharedData.service = try {
			presenter.servico.textF
		} catch (e: Exception) {
			"COM"
		}
		app.internal.sharedID = preSche.id
	}

	private fun initViews() {
		// The adapter holds the filtered list and one callback per row action. The first callback
		// does nothing.
		adapter = HorariosAdapter(
			filtered, {},
			{ h -> routeListener(h) },
			{ h -> shareListener(h) },
			{ h -> findListener(h) },
			{ h, t -> alarmListener(h, t) },
			{ h -> showRouteListener(h) })
		guaiba_times_horario_list.setAdapter(adapter)
		guaiba_times_sentido_chip.addChip("BAIRRO-CENTRO")
		guaiba_times_sentido_chip.addChip("CENTRO-BAIRRO")
		guaiba_times_dias_chip.addChip("ÚTEIS")
		guaiba_times_dias_chip.addChip("SÁBADOS")
		guaiba_times_dias_chip.addChip("DOMINGOS")
		// The chip indices follow the addChip order above.
		guaiba_times_sentido_chip.setSelectedChip(
			when (sentido) {
				"BC" -> 0
				"CB" -> 1
				else -> 0
			}
		)
		guaiba_times_dias_chip.setSelectedChip(
			when (dias) {
				"UTE" -> 0
				"SAB" -> 1
				"DOM" -> 2
				else -> 0
			}
		)
	}

	private fun initListeners() {
		guaiba_times_sentido_chip.setChipListener(object : ChipListener {
			// Tapping the selected chip deselects it. Selecting it again keeps that choice active,
			// and the list is filtered again with it.
			override fun chipDeselected(index: Int) {
				sentido = when (index) {
					0 -> "BC"
					else -> "CB"
				}
				guaiba_times_sentido_chip.setSelectedChip(index)
				filterHorarios(dias, sentido)
			}

			override fun chipSelected(index: Int) {
				sentido = when (index) {
					0 -> "BC"
					else -> "CB"
				}
				filterHorarios(dias, sentido)
			}
		})
		guaiba_times_dias_chip.setChipListener(object : ChipListener {
			override fun chipDeselected(index: Int) {
				// Index 1 gives "SAB", index 2 gives "DOM", and any other index gives "UTE".
				dias = when (index) {
					1 -> "SAB"
					2 -> "DOM"
					else -> "UTE"
				}
				guaiba_times_dias_chip.setSelectedChip(index)
				filterHorarios(dias, sentido)
			}

			override fun chipSelected(index: Int) {
				dias = when (index) {
					1 -> "SAB"
					2 -> "DOM"
					else -> "UTE"
				}
				filterHorarios(dias, sentido)
			}
		})
		guaiba_times_btn_filter_toggle.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View) {
				// A "^" tag means the list is expanded. A click collapses it, setting tag "v" and
				// a down arrow. Any other tag expands it again.
				if (v.tag as String == "^") {
					guaiba_times_btn_filter_toggle.tag = "v"
					guaiba_times_btn_filter_toggle.setImageResource(R.drawable.ic_arrow_down_black_24dp)
					guaiba_times_horario_container.hide()
				} else {
					guaiba_times_btn_filter_toggle.tag = "^"
					guaiba_times_btn_filter_toggle.setImageResource(R.drawable.ic_arrow_up_black_24dp)
					guaiba_times_horario_container.show()
				}
			}
		})
	}

	fun filterHorarios(dias: String, sentido: String) {
		// Title and line name are set before the early returns, so they show even when there is no
		// timetable.
		guaiba_times_horario_title.text = R.string.info_horarios.asString()
		guaiba_times_horario_linha.text = presenter.linha.text
		try {
			// With no schedules, or if reading them throws, the method returns and leaves the list
			// as it was.
			if (presenter.horarios.isNullOrEmpty()) return
		} catch (e: Exception) {
			App.invoke().crashlytics.recordException(e)
			return
		}
		filtered.clear()
		filtered.addAll(presenter.filterHorarios(dias, sentido))
		// The count is taken before ads are inserted, so it counts only schedules.
		guaiba_times_horario_title.text = "${filtered.size} Horários"
		if (filtered.isEmpty()) {
			// An empty result still refreshes the adapter but skips the ads and the scrolling.
			adapter!!.notifyDataSetChanged()
			return
		}
		// The list with ads is assigned back to filtered before the position search, so the
		// position matches the rows shown.
		filtered = presenter.insertAds(this, filtered, R.string.ad_guaiba_banner.asString())
		val pos = searchForNearHour()
		adapter!!.updateFilters(pos)
		guaiba_times_horario_list.smoothScrollTo(pos)
	}

	/**
	 * Rebuilds the list with the current direction and day choices.
	 */
	override fun reloadList() {
		filterHorarios(dias, sentido)
	}

	override fun startLocationService(h: Schedule) {
		// These fields are written before the confirmation dialog, so they stay set even when the
		// user answers "Não".
		app.internal.sharedData.direction = h.direction
		app.internal.sharedData.days = h.day
		app.internal.sharedData.hour = h.hour
		app.internal.sharedData.id = h.id
		alert {
			title = "EXPERIMENTAL!!!"
			message = (
					"As seguintes informações estão corretas?<br><br>" +
							"Sentido: <strong>${h.direction}</strong><br>" +
							"Dias: <strong>${h.dayF}</strong><br>" +
							"Hora: <strong>${h.hour}</strong><br>"
					).asHtml()
			isCancelable = false
			negativeButton("Não") { toastyShow("i", "Tente outra vez.") }
			positiveButton("Sim") {
				// The custom action string tells LocationService to start sharing.
				val intent = Intent(this@GuaibaTimesActivity, LocationService::class.java).apply {
					action = "br.com.garnovio.japassou.action.start"
				}
				startService(intent)
				toastyShow("s", "OK, você está compartilhando a linha.<br>Olhe na barra de notificações.")
				app.internal.isSharing = true
				// The departure's id is marked as shared.
				app.internal.shares[app.internal.sharedData.id] = true
				// Unlike the save menu, this map also holds sharedData, so the next initDefaults
				// can restore the hour and id.
				filter = mutableMapOf(
					"tipo" to if (presenter.tipo == null) "" else json.encodeToString(presenter.tipo),
					"origem" to if (presenter.origem == null) "" else json.encodeToString(presenter.origem),
					"destino" to if (presenter.destino == null) "" else json.encodeToString(presenter.destino),
					"servico" to if (presenter.servico == null) "" else json.encodeToString(presenter.servico),
					"linha" to if (presenter.linha == null) "" else json.encodeToString(presenter.linha),
					"sharedData" to if (app.internal.sharedData == null) "" else json.encodeToString(app.internal.sharedData)
				)
				// Stored as the current search, which initDefaults parses the next time this
				// screen opens.
				app.internal.search = Shortcut("", app.currentCompany.name, if (filter == null) "" else json.encodeToString(filter))
				findViewById<FloatingActionButton>(R.id.main_fab_cancel).show()
				ViewAnimator.animate(findViewById<FloatingActionButton>(R.id.main_fab_cancel))
					.bounceIn()
					.interpolator(BounceInterpolator())
					.duration(500)
					.start()
				// The list is filtered again once the sharing state has changed.
				filterHorarios(dias, sentido)
			}
		}.show()
	}

	/**
	 * Every field of the chosen schedule is copied into foundData before the base class handles
	 * the lookup.
	 */
	override fun findListener(h: Schedule) {
		app.internal.foundData.company = h.company
		app.internal.foundData.service = h.service
		app.internal.foundData.direction = h.direction
		app.internal.foundData.days = h.day
		app.internal.foundData.hour = h.hour
		app.internal.foundData.lineID = h.lineID
		app.internal.foundData.line = h.line
		app.internal.foundData.id = h.id
		super.findListener(h)
	}
}
