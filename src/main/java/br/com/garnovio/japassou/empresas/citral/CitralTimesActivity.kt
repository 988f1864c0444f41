/*
 * Shows one company's bus schedules, taken from the company's presenter, filtered by a service
 * chip and scrolled to the hour nearest now. onCreate sets the toolbar, then runs initDefaults
 * (service list and shared-data seed), initViews (adapter and chips) and initListeners, in that
 * order. After that, onResume fills the list through filterHorarios. The inherited `filtered` list
 * is refilled by filterHorarios and read by the adapter and the share menu. Confirming a location
 * share starts LocationService and stores a search shortcut, which initDefaults decodes on a later
 * launch.
 */
package br.com.garnovio.japassou.empresas.citral

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.animation.BounceInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BaseHorariosAdapter
import br.com.garnovio.japassou.empresas.citral.adapters.HorariosAdapter
import br.com.garnovio.japassou.empresas.citral.mvp.HorariosPresenter
import br.com.garnovio.japassou.empresas.traversal.activities.ScheduleBaseActivity
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.asString
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.models.SharedData
import br.com.garnovio.japassou.models.Shortcut
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.services.LocationService
import br.com.garnovio.japassou.views.RecyclerScheduleView
import com.adroitandroid.chipcloud.ChipCloud
import com.adroitandroid.chipcloud.ChipListener
import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.serialization.encodeToString
import org.jetbrains.anko.alert

class CitralTimesActivity : ScheduleBaseActivity() {

  /**
   * Stays null until initViews runs. filterHorarios dereferences it with !!, so filterHorarios
   * must only run after initViews.
   */
  private var adapter: HorariosAdapter? = null

  /**
   * Distinct service names of the presenter's schedules, sorted. Chip index i in the chip cloud
   * maps to servicos[i].
   */
  private var servicos = mutableListOf<String>()
  private var servico: String = ""

  var dias = ""
  var filter: MutableMap<String, String>? = mutableMapOf()
  var presenter = HorariosPresenter()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_citral_times)

    // setup interstitial ad
    app.setupInterstitialAd()

    // The company's presenter must be a HorariosPresenter, or this cast throws.
    presenter = app.currentCompany.pres() as HorariosPresenter

    // Any failure while building the title is recorded and falls back to the company name; for
    // example, an empty schedule list makes index 0 throw.
    try {
      val lineName = presenter.horarios[0].lineID
      // Keeps only the digits of the first schedule's lineID, so "L-12A" becomes "12".
      val regex = Regex("[^\\d]")
      val n = regex.replace(lineName, "")

      setupToolbar(
        app.currentCompany,
        presenter.origem.text + " > " + presenter.destino.text,
        "<i>" + presenter.dataF + " - LINHA " + n + "</i>"
      )
    } catch (e: Exception) {
      App.invoke().crashlytics.recordException(e)

      setupToolbar(
        null,
        app.currentCompany.name.tuc(),
        "Horários"
      )
    }

    initDefaults()
    initViews()
    initListeners()
  }

  override fun onResume() {
    super.onResume()

    initLocation()
    // Rebuilds the list for the selected service each time the screen resumes, after initLocation.
    filterHorarios(servico)
  }

  override fun onDestroy() {
    app.interstitialAdShow()
    super.onDestroy()
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.schedule_menu, menu)
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      R.id.schedule_action_save -> {
        // Origin, destination and date are each JSON-encoded, with "" when null, and handed to the
        // shortcut save dialog.
        filter = mutableMapOf(
          "origem" to (presenter.origem?.let { json.encodeToString(it) } ?: ""),
          "destino" to (presenter.destino?.let { json.encodeToString(it) } ?: ""),
          "data" to (presenter.data?.let { json.encodeToString(it) } ?: "")
        )
        initShortcutSaveDialog(app.currentCompany.name, filter!!, (presenter.origem.text + " - " + presenter.destino.text).asHtml())
      }
      R.id.schedule_action_share -> {
        // Keeps only Schedule rows, so entries of other types in `filtered`, such as those added
        // by insertAds, are not exported.
        val allFiltered = filtered.filterIsInstance<Schedule>().toMutableList()
        sendAsPDF(allFiltered, "", presenter.origem.text + " > " + presenter.destino.text, "", presenter.dataF)
      }
    }

    return super.onOptionsItemSelected(item)
  }

  private fun initDefaults() {

    var sharedData = SharedData()

    // When a saved search exists, its filter JSON is decoded as a string map. Its "sharedData"
    // entry supplies the hour and id carried into the new SharedData below.
    app.internal.search?.let {
      filter = Gson().fromJson(it.filter, object: TypeToken<MutableMap<String, String>>() {}.type)
      sharedData = Gson().fromJson(filter!!["sharedData"], SharedData::class.java)
    }

    // If reading the schedules throws, the list is empty and servico keeps its previous value.
    servicos = try {
      presenter.horarios.map { x -> x.service }.distinct().sorted().toMutableList()
    } catch (e: Exception) { mutableListOf() }
    if (servicos.isNotEmpty()) {
      servico = servicos[0]
    }

    // Rebuilt on every creation. Only hour and id come from the saved search; without one they
    // come from a default SharedData().
    app.internal.sharedData = SharedData(app.currentCompany.name,
      "",
      "BC",
      try { presenter.dataF } catch (e: Exception) { "" },
      "",
      presenter.origem.text + " > " + presenter.destino.text,
      sharedData.hour,
      mutableMapOf(),
      sharedData.id
    )
    app.internal.sharedID = sharedData.id
  }

  fun initViews() {
    // The adapter reads the inherited `filtered` list. Only the share, find and alarm callbacks do
    // anything.
    adapter =
      HorariosAdapter(filtered, { }, { }, { h -> shareListener(h) }, { h -> findListener(h) }, { h, t -> alarmListener(h, t) })
    findViewById<RecyclerScheduleView>(R.id.citral_times_horario_list).setAdapter(adapter as BaseHorariosAdapter)

    // Chips are cleared before being re-added because initViews runs again after a share is
    // confirmed.
    findViewById<ChipCloud>(R.id.citral_times_servico_chip).removeAllViews()
    for (element in servicos) {
      findViewById<ChipCloud>(R.id.citral_times_servico_chip).addChip(element.tlc())
    }


    // indexOf gives -1 when servicos is empty.
    findViewById<ChipCloud>(R.id.citral_times_servico_chip).setSelectedChip(servicos.indexOf(servico))
  }

  private fun initListeners() {
    // toggle the filters container
    findViewById<ImageView>(R.id.citral_times_btn_filter_toggle).setOnClickListener {

      // The tag "^" means the container is shown; each click flips the tag, the arrow icon and the
      // visibility. The view's tag must be a String or this cast throws.
      if (it.tag as String == "^") {
        it.tag = "v"
        findViewById<ImageView>(R.id.citral_times_btn_filter_toggle).setImageResource(R.drawable.ic_arrow_down_black_24dp)

        // filters layout
        findViewById<LinearLayout>(R.id.citral_times_horario_container).hide()
      } else {
        it.tag = "^"
        findViewById<ImageView>(R.id.citral_times_btn_filter_toggle).setImageResource(R.drawable.ic_arrow_up_black_24dp)

        // filters layout
        findViewById<LinearLayout>(R.id.citral_times_horario_container).show()
      }
    }

    // choose service listener
    findViewById<ChipCloud>(R.id.citral_times_servico_chip).setChipListener(object : ChipListener {
      // Deselecting a chip selects it again, so one service always stays selected and the list is
      // refiltered.
      override fun chipDeselected(i: Int) {
        servico = servicos[i]
        findViewById<ChipCloud>(R.id.citral_times_servico_chip).setSelectedChip(i)
        filterHorarios(servico)
      }

      override fun chipSelected(i: Int) {
        servico = servicos[i]
        filterHorarios(servico)
      }
    })
  }

  fun filterHorarios(servico: String) {
    findViewById<TextView>(R.id.citral_times_horario_title).text = R.string.info_horarios.asString()

    // If reading the schedules throws, the exception is recorded and only the title is reset.
    val noHorarios = try { presenter.horarios.isNullOrEmpty() } catch (e: Exception) {
      App.invoke().crashlytics.recordException(e)
      return
    }

    if (noHorarios) return

    filtered.clear()
    filtered.addAll(presenter.filterHorarios(servico))

    // The count is taken before insertAds runs, so inserted ads are not counted.
    findViewById<TextView>(R.id.citral_times_horario_title).text = "${filtered.size} Horários"

    // An empty result still notifies the adapter, so the previous rows disappear.
    if (filtered.isNullOrEmpty()) {
      adapter!!.notifyDataSetChanged()
      return
    }

    filtered =
      presenter.insertAds(this,
        filtered,
        R.string.ad_citral_banner.asString())

    // The index from searchForNearHour drives both the adapter update and the smooth scroll.
    val toIndex = searchForNearHour()
    adapter!!.updateFilters(toIndex)
    findViewById<RecyclerScheduleView>(R.id.citral_times_horario_list).smoothScrollTo(toIndex)
  }

  override fun reloadList() {
    filterHorarios(servico)
  }

  override fun startLocationService(h: Schedule) {
    // The chosen schedule is copied into shared data before the dialog opens, so the copy remains
    // even when the user answers "Não".
    app.internal.sharedData.run {
      direction = h.direction
      lineID = h.lineID
      line = h.line
      hour = h.hour
      id = h.id
      service = h.service
    }

    alert {
      title = "EXPERIMENTAL!!!"
      message = ("As seguintes informações estão corretas?<br><br>Dias: <strong>" +
          h.dayF + "</strong>" +
          "<br>" +
          "Hora: <strong>" + h.hour + "</strong>" +
          "<br>").asHtml()
      isCancelable = false

      negativeButton("Não") {
        toastyShow("i", "Tente outra vez.")
      }
      // On confirmation, starts LocationService with the start action and marks this shared id as
      // active. It then saves a search shortcut holding origin, destination and sharedData, which
      // initDefaults reads back.
      positiveButton("Sim") {

          val intent = Intent(this@CitralTimesActivity, LocationService::class.java)
          intent.action = "br.com.garnovio.japassou.action.start"
          startService(intent)

          toastyShow("s", "OK, você está compartilhando a linha.<br>Olhe na barra de notificações.")

          app.internal.isSharing = true
          app.internal.shares[app.internal.sharedData.id] = true

          filter = mutableMapOf(
            "origem" to (presenter.origem?.let { json.encodeToString(it) } ?: ""),
            "destino" to (presenter.destino?.let { json.encodeToString(it) } ?: ""),
            "sharedData" to (app.internal.sharedData?.let { json.encodeToString(it) } ?: "")
          )
          app.internal.search =
            Shortcut("", app.currentCompany.name, filter?.let { json.encodeToString(it) } ?: "")

          // show cancel btn
          findViewById<FloatingActionButton>(R.id.main_fab_cancel).show()
          ViewAnimator.animate(findViewById<FloatingActionButton>(R.id.main_fab_cancel))
            .bounceIn()
            .interpolator(BounceInterpolator())
            .duration(500).start()

          // Rebuilds the adapter and chips after the sharing state changes.
          initViews()
      }
    }.show()
  }

  /**
   * Copies the schedule's fields into foundData before the base handler runs.
   */
  override fun findListener(h: Schedule) {
    app.internal.foundData.run {
      company = h.company
      service = h.service
      direction = h.direction
      days = h.day
      hour = h.hour
      lineID = h.lineID
      line = h.line
      id = h.id
    }
    super.findListener(h)
  }
}
