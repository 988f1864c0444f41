/*
 * Confirms a change of user type through a non-cancelable Anko alert that is applied as a function
 * to a builder. "Sim" writes -1 to the userType setting and hands toastyShow a callback that
 * relaunches the app, while "Não" only dismisses the alert.
 */
package br.com.garnovio.japassou

import android.content.DialogInterface
import br.com.garnovio.japassou.extensions.asHtml
import com.blankj.utilcode.util.AppUtils
import org.jetbrains.anko.AlertBuilder

@Suppress("RemoveExplicitTypeArguments")
internal class ChangeUserTypeDialog(private val activity: MainActivity3) : (AlertBuilder<out DialogInterface>) -> Unit {

    override fun invoke(builder: AlertBuilder<out DialogInterface>) {

        with(activity) {
            builder.apply {
                title = "Mudar meu tipo"
                message = "<br>Continuar?<br>".asHtml()
                isCancelable = false
                positiveButton("Sim", {
                    // The setting is written before the toast is shown, so it is already stored
                    // when the relaunch callback is handed over.
                    app.settings.userType = -1

                    toastyShow("w", "O aplicativo será reiniciado.", 3000L, {
                        AppUtils.relaunchApp()
                    })
                })
                negativeButton("Não", { it: DialogInterface -> it.dismiss() })
            }
        }
    }
}
