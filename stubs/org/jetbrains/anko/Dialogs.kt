// Stand-in for Anko Commons' dialogs (org.jetbrains.anko: alert, AlertBuilder, yesButton, noButton, selector),
// which no registry serves here. Builds the dialogs with AppCompat's AlertDialog.
@file:Suppress("UNCHECKED_CAST")

package org.jetbrains.anko

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog

class AlertBuilder<out D : DialogInterface>(val ctx: Context) {
    private val builder = AlertDialog.Builder(ctx)

    /**
     * Reading title, message, customView or isCancelable here gives the last value set, or the
     * default, whereas Anko's AndroidAlertBuilder throws from these getters.
     */
    var title: CharSequence = ""
        set(value) { field = value; builder.setTitle(value) }

    var message: CharSequence = ""
        set(value) { field = value; builder.setMessage(value) }

    var customView: View? = null
        set(value) { field = value; builder.setView(value) }

    var isCancelable: Boolean = true
        set(value) { field = value; builder.setCancelable(value) }

    fun positiveButton(buttonText: String, onClicked: (dialog: D) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog as D) }
    }

    fun negativeButton(buttonText: String, onClicked: (dialog: D) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog as D) }
    }

    fun neutralPressed(buttonText: String, onClicked: (dialog: D) -> Unit) {
        builder.setNeutralButton(buttonText) { dialog, _ -> onClicked(dialog as D) }
    }

    fun show(): D = builder.show() as D
}

fun Context.alert(init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<DialogInterface> =
    AlertBuilder<DialogInterface>(this).apply(init)

fun AlertBuilder<*>.yesButton(handler: (dialog: DialogInterface) -> Unit) =
    positiveButton(ctx.getString(android.R.string.yes), handler)

fun AlertBuilder<*>.noButton(handler: (dialog: DialogInterface) -> Unit) =
    negativeButton(ctx.getString(android.R.string.no), handler)

fun Context.selector(title: CharSequence?, items: List<CharSequence>, onClick: (DialogInterface, Int) -> Unit) {
    AlertDialog.Builder(this)
        .setTitle(title)
        .setItems(items.toTypedArray()) { dialog, which -> onClick(dialog, which) }
        .show()
}
