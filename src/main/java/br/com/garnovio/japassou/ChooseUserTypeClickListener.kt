/*
 * Handles the click that picks user type 4 by opening a non-cancelable list of companies sorted by
 * name, followed by a placeholder entry. A real company saves its name, sets sharedBy to 4, feeds
 * every company with that name to initRecycler and closes both dialogs. The placeholder only warns
 * and closes the list.
 */
package br.com.garnovio.japassou

import android.view.View
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import br.com.garnovio.japassou.adapters.DriversAdapter
import br.com.garnovio.japassou.models.CompanyBase
import kotlinx.android.synthetic.main.dialog_driver.view.*
import pyxis.uzuki.live.richutilskt.utils.inflate

internal class ChooseUserTypeClickListener(private val activity: MainActivity3, private val aux: List<CompanyBase>, private val parentDialog: AlertDialog) : View.OnClickListener {

    override fun onClick(view: View) {

        with(activity) {
            // userType is saved as soon as the click happens, before any entry is picked, and it
            // stays set even if the placeholder is chosen.
            this.app.settings.userType = 4

            val dialog = AlertDialog.Builder(activity).create()

            val rootView = activity.inflate(R.layout.dialog_driver)

            rootView.driver_list.layoutManager = LinearLayoutManager(activity)
            rootView.driver_list.layoutAnimation = AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_animation_fall_down)

            // sortedBy returns a new list, so aux keeps its order and never holds the placeholder,
            // which is why the filter below reads aux.
            val list = aux.sortedBy { it.name }.toMutableList()

            list.add(CompanyBase().apply {
                name = "Não está na lista"
                active = true
            })

            // With three companies the list holds four entries, so the placeholder sits at
            // position 3, and 3 + 1 equals the size of 4.
            val adapter = DriversAdapter(list) {

                // The last entry is the "not in the list" placeholder
                if (it.position + 1 == list.size) {
                    toastyShow("w", "Se você não sabe a empresa, escolha a opção <strong>PASSAGEIRO</strong>")
                    dialog.dismiss()
                } else {
                    app.settings.userCompany = it.name
                    app.firebase.settings.sharedBy = 4

                    // If several companies share the chosen name, all of them are kept.
                    val filtered = aux.filter { it.name == app.settings.userCompany }

                    initRecycler(filtered.toMutableList())
                    dialog.dismiss()
                    parentDialog.dismiss()
                }
            }

            rootView.driver_list.adapter = adapter
            rootView.driver_list.setHasFixedSize(true)

            dialog.apply {
                // Because the dialog cannot be cancelled, it closes only when an entry is picked.
                setCancelable(false)
                setView(rootView)
            }.show()
        }
    }

}
