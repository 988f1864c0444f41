package br.com.garnovio.japassou

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.app.JPApplication
import br.com.garnovio.japassou.events.MainActivity_ProgressHideEvent
import br.com.garnovio.japassou.events.MainActivity_ProgressShowEvent
import br.com.garnovio.japassou.events.MainActivity_ToastyShowEvent
import br.com.garnovio.japassou.extensions.asDate
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.openUrl
import br.com.garnovio.japassou.models.Message
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import khronos.Dates
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.alert

/**
 * Classe base para extensão dos fragments.
 *
 */
open class ParentFragment : Fragment(), CoroutineScope {

    lateinit var rootView: View
    lateinit var app: JPApplication
    lateinit var job: Job
    /**
     * Coroutines launched from this fragment run on the main thread and are all cancelled by
     * job.cancel() in onDestroy.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main


    @Override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        app = App()
        job = Job();
    }


    @Override
    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }


    /**
     * Método para setup dos advertisement ofertados pelo AdMob.

     */
    fun setupAds(ad: AdView) {
        val adRequest = AdRequest.Builder()
                .build()
        ad.loadAd(adRequest)
    }


    /**
     * Método para exibir o progress
     */
    open fun pShow(message: String = "")
    {
        EventBus.getDefault().post(MainActivity_ProgressShowEvent(message))
    }



    /**
     * Método para esconder o progress
     */
    open fun pHide()
    {
        EventBus.getDefault().post(MainActivity_ProgressHideEvent(this.javaClass.name))
    }


    /**
     * Método para exibição do toast na MainActivity.  O toast é exibido pela MainActivity
     * através de um evento.

     * @param type tipo de aviso. Tipos possível ['s' => sucess, 'i' => info,  'w' => warning, 'e' => error ]
     * *
     * @param message mensagem a ser exibida no toast
     */
    open fun tShow(type: String = "n", message: String, duration: Int = 4000)
    {
        EventBus.getDefault().post(MainActivity_ToastyShowEvent(type, message, duration))
    }

    fun initMessages(company: String) = launch(Dispatchers.Main)
    {
        val ret = withContext(Dispatchers.IO)
        {
            val publish = app.firebase.ROOT_BASE + "/messages/publish.json"

            // The message file is fetched only when the publish flag reads exactly "true"; any
            // other reply gives an empty result.
            if("true" == publish.openUrl())
            {
                (app.firebase.ROOT_BASE + "/messages.json").openUrl()
            }
            else
            {
                ""
            }
        }

        if(ret.isEmpty())
            return@launch

        val m = app.gson.fromJson(ret, Message::class.java)
        val dismissedMessages = app.settings.dismissedMessages

        // Dismissed ids form one ';'-separated string, each compared case-insensitively with the id;
        // the message must also expire today or later and belong to this company.
        if(dismissedMessages.split(";").none { it.equals(m.id, ignoreCase = true) }
                && (m.expires.asDate() >= Dates.today)
                && (m.company == company))
        {
            // No dialog is shown when the fragment is not attached to an activity.
            activity?.alert {

                title = m.title
                message = m.text.asHtml()
                // Not cancelable: OK shows the message again on the next check, while Descartar
                // records its id.
                isCancelable = false

                positiveButton("OK"){ }

                negativeButton("Descartar"){
                    // For example ";a1" becomes ";a1;b2" when message b2 is discarded.
                    app.settings.dismissedMessages += ";${m.id}"
                }

            }?.show()
        }
    }
}
