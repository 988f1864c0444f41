/*
 * Lists saved shortcuts through ShortcutPresenter, whose shortcuts list is both the adapter's data
 * and what the sort chips reorder. setupShortcuts shows progress and asks the presenter to
 * retrieve, while updateShortcuts hides it and rebinds the list. Tapping a shortcut returns it as
 * JSON to the caller, and deleting one removes it from app settings before redrawing.
 */
package br.com.garnovio.japassou

import android.content.Intent
import android.os.Bundle
import android.view.animation.AnimationUtils

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import br.com.garnovio.japassou.adapters.ShortcutsAdapter
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BaseViewActivity
import br.com.garnovio.japassou.extensions.asString
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.models.Shortcut
import br.com.garnovio.japassou.mvp.ShortcutPresenter

import com.adroitandroid.chipcloud.ChipCloud
import com.adroitandroid.chipcloud.ChipListener

import kotlinx.android.synthetic.main.activity_shortcuts.*

import kotlinx.serialization.encodeToString

class ShortcutsActivity : BaseViewActivity() {

  private var presenter = ShortcutPresenter()
  private var shortcutsAdapter: ShortcutsAdapter? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_shortcuts)
    setupToolbar(null, R.string.app_title.asString(), "<i>Atalhos</i>", R.drawable.ic_schedules_white_24dp)
    // The presenter is attached before initViews and setupShortcuts, since the first load goes
    // through it straight away.
    presenter.attachActivity(this)
    initViews()
    setupShortcuts()
  }

  override fun onDestroy() {
    presenter.detachView()
    super.onDestroy()
  }

  private fun initViews() {
    main_shortcuts_list.layoutManager = LinearLayoutManager(this)
    main_shortcuts_list.layoutAnimation = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_fall_down)
    main_shortcuts_list.setHasFixedSize(true)

    main_shortcuts_refresh.setOnRefreshListener {
      setupShortcuts()
    }

    main_shortcuts_order.addChip("")
    main_shortcuts_order.addChip("EMPRESA")
    main_shortcuts_order.setSelectedChip(0)
    main_shortcuts_order.setChipListener(object : ChipListener {
      override fun chipSelected(p: Int) {
        // Chip 0 sorts by description, any other by company
        presenter.shortcuts.sortBy { if (p == 0) it.description else it.company }
        // The sort reorders presenter.shortcuts in place, the same list the adapter holds, so a
        // redraw is enough.
        shortcutsAdapter?.notifyDataSetChanged()
      }

      override fun chipDeselected(p: Int) {}
    })
  }

  private fun setupShortcuts() {
    progressShow()
    presenter.retrieveShortcuts()
  }

  override fun updateShortcuts() {
    progressHide()
    if (presenter.shortcuts.isEmpty()) {
      // There is nothing new to bind, so the current adapter, if any, is only told to redraw.
      shortcutsAdapter?.notifyDataSetChanged()
      return
    }
    // A new adapter is built on every non-empty update. A tap passes only the shortcut on, and
    // deletion calls shortcutDelete.
    shortcutsAdapter = ShortcutsAdapter(presenter.shortcuts, { shortcut, _ -> shortcutOpen(shortcut) }, ::shortcutDelete)
    main_shortcuts_list?.apply {
      adapter = shortcutsAdapter
      scheduleLayoutAnimation()
    }
    main_shortcuts_refresh?.apply {
      isRefreshing = false
    }
  }

  private fun shortcutOpen(shortcut: Shortcut?) {
    app.internal.fromShortcut = true
    val intent = Intent()
    // A null shortcut is still sent, as an empty string, rather than leaving the extra out.
    intent.putExtra("shortcut", shortcut?.let { json.encodeToString(it) } ?: "")
    setResult(3003, intent)
    finish()
  }

  private fun shortcutDelete(shortcut: Shortcut) {
    try {
      // Only the first shortcut with a matching description is removed, and the changed list is
      // assigned back to app.settings.shortcuts so its setter runs.
      if (app.settings.shortcuts.any { it.description == shortcut.description }) { app.settings.shortcuts = app.settings.shortcuts.apply { remove(first { it.description == shortcut.description }) } }
    } catch (e: Exception) {
      App().crashlytics.recordException(e)
      toastyShow("", "Ops, houve um problema ao excluir atalho.")
    }
    // This runs whether or not the removal threw.
    updateShortcuts()
  }
}
