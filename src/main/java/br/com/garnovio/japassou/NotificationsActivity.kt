package br.com.garnovio.japassou

import android.os.Bundle
import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import br.com.garnovio.japassou.adapters.NotificationsAdapter
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.bases.BaseViewActivity
import br.com.garnovio.japassou.extensions.asString
import br.com.garnovio.japassou.models.AlarmBase
import com.adroitandroid.chipcloud.ChipCloud
import com.adroitandroid.chipcloud.ChipListener

/**
 * Classe para exibição da activity de visualização de notificações agendadas.
 *
 */
class NotificationsActivity : BaseViewActivity() {

    private var notificationsAdapter: NotificationsAdapter? = null
    private var alarmList: MutableList<AlarmBase> = mutableListOf()

    @Override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)

        // Seta a toolbar
        this.setupToolbar(
                title = R.string.app_title.asString(),
                subtitle = "<i>Alarmes</i>",
                icon = R.drawable.ic_notifications_white_24dp
        )

        initViews()
        setupNotifications()

        // Reseta o indicador de alarme disparado
        if (app.internal.alarmTriggered) {
            app.internal.alarmTriggered = false
        }
    }

    /**
     * Método para inicializar os componentes visuais.
     */
    private fun initViews() {

        val linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.main_notifications_list).layoutManager = linearLayoutManager

        findViewById<RecyclerView>(R.id.main_notifications_list).apply {
            layoutAnimation = AnimationUtils.loadLayoutAnimation(this@NotificationsActivity, R.anim.layout_animation_fall_down)
        }

        findViewById<RecyclerView>(R.id.main_notifications_list).apply {
            setHasFixedSize(true)
        }

        findViewById<SwipeRefreshLayout>(R.id.main_notifications_refresh).setOnRefreshListener {
            setupNotifications()
        }

        // Adiciona os alarmes do usuário na lista
        if (app.user.alarms.isNotEmpty()) {
            // The list is filled only here, once per activity; pull-to-refresh rebuilds the
            // adapter over this same list without rereading the user's alarms.
            app.user.alarms.values.map { alarmList.add(it) }
        }

        findViewById<ChipCloud>(R.id.main_notifications_order).addChip("HORA")
        findViewById<ChipCloud>(R.id.main_notifications_order).addChip("LINHA")
        findViewById<ChipCloud>(R.id.main_notifications_order).addChip("EMPRESA")
        findViewById<ChipCloud>(R.id.main_notifications_order).setSelectedChip(0)

        findViewById<ChipCloud>(R.id.main_notifications_order).setChipListener(object : ChipListener {
            override fun chipSelected(index: Int) {
                when (index) {
                    // Sorting happens in place on the list the adapter holds, so
                    // notifyDataSetChanged shows the new order; index 2 or any other index sorts
                    // by company.
                    0 -> if (alarmList.size > 1) alarmList.sortBy { it.hour }
                    1 -> if (alarmList.size > 1) alarmList.sortBy { it.line }
                    else -> {
                        if (alarmList.size > 1) alarmList.sortBy { it.company }
                    }
                }

                notificationsAdapter?.notifyDataSetChanged()
            }

            override fun chipDeselected(index: Int) {

            }
        })
    }

    /**
     * Método para configurar as notificações nos respectivos componentes (adapter e listener)
     */
    private fun setupNotifications() {
        progressShow()
        updateAlarms()
    }

    /**
     * Atualiza ou recarrega o adapter da lista de alarmes.
     */
    fun updateAlarms() {

        // updateAlarms works synchronously, so the progress shown by setupNotifications is hidden
        // straight away.
        progressHide()

        // With no alarms no new adapter is built; an existing one shares alarmList, so notifying
        // it clears the rows after the last alarm is deleted.
        if (alarmList.isEmpty()) {
            notificationsAdapter?.notifyDataSetChanged()
            findViewById<SwipeRefreshLayout>(R.id.main_notifications_refresh)?.isRefreshing = false
            return
        }

        // Instancia o adapter
        notificationsAdapter = NotificationsAdapter(
                alarmList,
                { alarm -> alarmDelete(alarm) },
                { alarm -> daysListener(alarm) }
        )

        // Adiciona o adapter no recycler
        findViewById<RecyclerView>(R.id.main_notifications_list)?.apply {
            adapter = notificationsAdapter
            // Replays the fall-down layout animation each time the adapter is replaced.
            scheduleLayoutAnimation()
        }

        findViewById<SwipeRefreshLayout>(R.id.main_notifications_refresh)?.apply {
            isRefreshing = false
        }

    }

    /**
     * Método para exclusão de alarme e notificação.

     * @param alarm alarme a ser excluído da lista de alarmes do usuário

     */
    private fun alarmDelete(alarm: AlarmBase) {

        // Steps run in order and stop at the first failure: if the notification cannot be removed,
        // the stored alarm and its list row stay.
        try {

            // Exclui a notificação
            alarm.notificationDelete(this)

            // Exclui o alarme
            app.user.alarmDelete(alarm)

            // Exclui o alarme da lista
            alarmList.remove(alarm)

        }
        catch (error: Exception)
        {
            App().crashlytics.recordException(error)
            toastyShow("e", "Ops, houve um problema ao excluir a notificação.")
        }

        // Runs after success or failure, so the list is redrawn either way.
        updateAlarms()
    }

    /**
     * Método listener para atualização do alarme.

     * @param alarm alarme a ser recebido para atualização na base de dados
     */
    private fun daysListener(alarm: AlarmBase) {
        // The changed alarm is saved first, then the adapter is rebuilt from the same list.
        app.user.alarmUpdate(alarm)
        updateAlarms()
    }

}
