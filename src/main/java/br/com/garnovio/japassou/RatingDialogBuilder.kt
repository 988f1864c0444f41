/*
 * Asks for a rating through a non-cancelable alert that shows a supplied custom view. "OK" and "Já
 * fiz isto" both set alreadyRated to true, but only "OK" opens the app's store page. "Mais tarde"
 * clears alreadyRated and writes a new usedTimes value.
 */
package br.com.garnovio.japassou

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.view.View
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.browse

@Suppress("RemoveExplicitTypeArguments")
internal class RatingDialogBuilder(private val activity: MainActivity3, private val custom: View) : (AlertBuilder<out DialogInterface>) -> Unit {

    override fun invoke(builder: AlertBuilder<out DialogInterface>) {

        with(activity) {
            builder.apply {
                customView = custom
                isCancelable = false

                positiveButton("OK", {
                    // Mark as rated and open the app's page on the Play Store
                    app.settings.alreadyRated = true

                    try {
                        activity.browse("market://details?id=${this@with.packageName}")
                    } catch (e: ActivityNotFoundException) {
                        activity.browse("https://play.google.com/store/apps/details?id=${this@with.packageName}")
                    }
                })

                negativeButton("Mais tarde", {
                    // Reset usedTimes to a random value between 4 and 7
                    app.settings.alreadyRated = false
                    // shuffled().last() yields one of the four values 4, 5, 6 or 7.
                    app.settings.usedTimes = (4..7).shuffled().last()
                })

                neutralPressed("Já fiz isto") {
                    // This marks the app as rated without opening the store and leaves usedTimes
                    // unchanged.
                    app.settings.alreadyRated = true
                }
            }
        }

    }
}
