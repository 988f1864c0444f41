/*
 * Shows a supplied custom view in a non-cancelable donation alert. The positive button opens
 * DonationActivity, and the other two buttons store a random donateDays value instead.
 */
package br.com.garnovio.japassou

import android.content.DialogInterface
import android.view.View
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.startActivity

internal class DonationDialogBuilder(private val activity: MainActivity3, private val custom: View) : (AlertBuilder<out DialogInterface>) -> Unit {

    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        with(activity) {
            builder.apply {
                customView = custom
                isCancelable = false
                positiveButton("Mas é pra já!", {
                    startActivity<DonationActivity>()
                })
                negativeButton("Mais tarde", {
                    // shuffled().last() picks a random member of the inclusive range, here one of
                    // the 11 values from 20 to 30.
                    app.settings.donateDays = (20..30).shuffled().last()
                })
                neutralPressed("Antes, preciso de um empréstimo") {
                    // This is the same pick over 40 to 50, so this button always stores a larger
                    // value than "Mais tarde".
                    app.settings.donateDays = (40..50).shuffled().last()
                }
            }
        }
    }
}
