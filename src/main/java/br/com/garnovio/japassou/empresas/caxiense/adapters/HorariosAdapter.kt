/*
 * Renders a schedule list in a RecyclerView with a fixed header row, a footer row, and between
 * them the entries of list, each either a Schedule or an AdView. Adapter positions are shifted by
 * one: position 0 is the header, 1 to list.size map to list[position-1], and list.size+1 is the
 * footer. getItemViewType picks the row type, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder passes the list index, not the adapter position, to each holder. ItemViewHolder
 * reads shared app state and the selected index pos, then forwards button clicks to the
 * constructor callbacks. updateFilters changes pos and redraws every row.
 */
package br.com.garnovio.japassou.empresas.caxiense.adapters

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.bases.BaseHorariosAdapter
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.hideWithAnimation
import br.com.garnovio.japassou.extensions.inflate
import br.com.garnovio.japassou.extensions.min
import br.com.garnovio.japassou.extensions.random
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.extensions.showIf
import br.com.garnovio.japassou.extensions.showWithAnimation
import br.com.garnovio.japassou.models.AlarmBase
import br.com.garnovio.japassou.models.backend.Schedule

import com.gigamole.library.PulseView
import com.google.android.gms.ads.AdView

import org.json.JSONObject

import pyxis.uzuki.live.richutilskt.utils.RichUtils

/**
 * list is typed Any because it mixes Schedule rows and AdView rows; any other element type falls
 * to TYPE_ITEM and then fails the cast to Schedule when bound. gpsListener defaults to a no-op, so
 * callers that pass nothing get GPS clicks silently ignored.
 */
class HorariosAdapter(var list: MutableList<Any>,
                      var filterListener:   (horarioBaseObject: Schedule) -> Unit,
                      var routeListener:    (horarioBaseObject: Schedule) -> Unit,
                      var shareListener:    (horarioBaseObject: Schedule) -> Unit,
                      var findListener:     (horarioBaseObject: Schedule) -> Unit,
                      var alarmListener:    (horarioBaseObject: Schedule, alarmType: String) -> Unit,
                      var gpsListener: (horarioBaseObject: Schedule) -> Unit = {}): BaseHorariosAdapter() {

    // Each view type gets its own layout; a viewType not produced by getItemViewType throws
    // instead of returning a holder.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            TYPE_AD -> {
                val view: View
                view = parent.inflate(R.layout.horario_ad)
                return AdViewHolder(view)
            }
            TYPE_HEADER -> {
                val view: View
                view = parent.inflate(R.layout.horario_header)
                return HeaderViewHolder(view)
            }
            TYPE_ITEM -> {
                val view: View
                view = parent.inflate(R.layout.horario_row2)
                return ItemViewHolder(view)
            }
            TYPE_FOOTER -> {
                val view: View
                view = parent.inflate(R.layout.horario_footer)
                return FooterViewHolder(view)
            }
            else -> throw RuntimeException("There is no type that matches the type $viewType make sure your using types correctly")
        }
    }

    // Header and footer binds do nothing. For list rows the adapter position is reduced by one, so
    // position 1 binds list[0]. The cast matches the type chosen by getItemViewType for the same
    // position.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> holder.bind()
            is FooterViewHolder -> holder.bind()
            is ItemViewHolder -> {
                //obtem item atual da lista
                val itemPos = position - 1
                val item = list[itemPos] as Schedule
                holder.bind(item, itemPos)
            }
            is AdViewHolder -> {
                //obtem item atual da lista
                val itemPos = position - 1
                val item = list[itemPos] as AdView
                holder.bind(item, itemPos)
            }
        }
    }

    // The header and footer checks must come first. Position 0 would otherwise read list[-1], and
    // list.size+1 would read past the end. For a list of 3, positions 1 to 3 read list[0] to
    // list[2].
    override fun getItemViewType(position: Int): Int {
        return when {
            isPositionHeader(position) -> TYPE_HEADER
            isPositionFooter(position) -> TYPE_FOOTER
            list[position-1] is AdView -> TYPE_AD
            else -> TYPE_ITEM
        }
    }

    private fun getBasicItemCount() : Int {
        return list.size
    }

    // One extra row for the header and one for the footer, so an empty list still shows 2 rows.
    override fun getItemCount(): Int {
        return getBasicItemCount() + 1 + 1
    }

    private fun isPositionHeader(position: Int): Boolean {
        return position == 0
    }

    private fun isPositionFooter(position: Int): Boolean {
        return position == list.size + 1
    }

    //atualiza os adapters com o filtro no local especificado
    fun updateFilters(p: Int) {
        // pos is later compared with the list index each ItemViewHolder receives, so p must be a
        // list index, not an adapter position. A full data-set refresh is used so the previously
        // selected row also loses its highlight.
        pos = p
        notifyDataSetChanged()
    }

    //view holder do cabecalho
    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind() {

        }
    }

    class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind() {

        }
    }

    // An AdView object can sit in only one parent. Binding first empties this row's container,
    // then detaches the ad from any earlier parent, for example another recycled row, before
    // adding it here.
    class AdViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: AdView, position: Int) {
            val v = itemView
            //limpa view atual da adview para um novo carregamento
            if (v.findViewById<LinearLayout>(R.id.horarioad_container).childCount > 0) {
                v.findViewById<LinearLayout>(R.id.horarioad_container).removeAllViews()
            }
            //reseta parent
            if (item.parent != null) {
                (item.parent as ViewGroup).removeView(item)
            }
            //injeta o adview novo na exibicao
            v.findViewById<LinearLayout>(R.id.horarioad_container).addView(item)
        }
    }

    //view holder do horario
    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Holders are recycled, so every optional control is hidden and the find icon reset first.
         * Later steps only re-show what applies to this item; otherwise a previous row's state
         * would leak in. position is the list index, not the adapter position.
         */
        fun bind(item: Schedule, position: Int) {
            val v = itemView

            v.findViewById<ImageView>(R.id.horariorow_btn_share).hide()
            v.findViewById<ImageView>(R.id.horariorow_btn_find).hide()
            v.findViewById<PulseView>(R.id.horariorow_btn_gps).hide()
            v.findViewById<ImageView>(R.id.horariorow_btn_route).hide()
            v.findViewById<TextView>(R.id.horariorow_days).hide()
            v.findViewById<TextView>(R.id.horariorow_error).hide()
            v.findViewById<ConstraintLayout>(R.id.horariorow_terminals_container).hide()

            v.findViewById<ImageView>(R.id.horariorow_btn_find).setImageResource(R.drawable.ic_gps_map1)

            // The matching row gets the alternate map icon to mark the schedule whose id equals
            // app.internal.sharedID.
            if (app.internal.sharedID == item.id) {
                v.findViewById<ImageView>(R.id.horariorow_btn_find).setImageResource(R.drawable.ic_gps_map2)
            }

            // For sharedBy 1 to 3, a schedule with an active share shows both share and find.
            // Otherwise share shows only while the user is not sharing. For 4, only find is
            // offered, and only for shared ids. Any other value leaves both hidden.
            when (app.firebase.settings.sharedBy) {
                1, 2, 3 -> {
                    //encontra onibus por id
                    if (app.internal.shares.keys.contains(item.id)) {
                        v.findViewById<ImageView>(R.id.horariorow_btn_share).showWithAnimation()
                        v.findViewById<ImageView>(R.id.horariorow_btn_find).showWithAnimation()
                    } else {
                        if (!app.internal.isSharing) {
                            v.findViewById<ImageView>(R.id.horariorow_btn_share).showWithAnimation()
                        } else {
                            v.findViewById<ImageView>(R.id.horariorow_btn_share).hideWithAnimation()
                        }
                    }
                }
                4 -> {
                    //encontra onibus compartilhado uma vez
                    if (app.internal.shares.keys.contains(item.id)) {
                        v.findViewById<ImageView>(R.id.horariorow_btn_find).showWithAnimation()
                    }
                }
            }

            //cria view e mostra a hora
            val horario = v.findViewById<TextView>(R.id.horariorow_hora)
            horario.text = item.hour

            //cria view e mostra a linha
            val placa = v.findViewById<TextView>(R.id.horariorow_linha)
            placa.text = item.signpost

            //cria view e mostra as informacoes
            val info = v.findViewById<TextView>(R.id.horariorow_info)
            info.show()

            // item.info must be valid JSON, or the JSONObject constructor throws. Missing vss, vcs
            // or dur keys fall back to "N/D". The text is built as HTML so values render bold and
            // item.via sits on its own line.
            val jsonInfo = JSONObject(item.info)
            val vss = "sem seguro: <strong>" + RichUtils.getJSONString(jsonInfo, "vss", "N/D") + "</strong>, "
            val vcs = "com seguro: <strong>" + RichUtils.getJSONString(jsonInfo, "vcs", "N/D") + "</strong>, "
            val dur = "duração: <strong>" + RichUtils.getJSONString(jsonInfo, "dur", "N/D") + "</strong>"
            info.text = (vss + vcs + dur + "<br>" + item.via).asHtml()

            //cria view e mostra os dias
            val days = v.findViewById<TextView>(R.id.horariorow_days)
            days.show()
            days.text = item.day

            //mostra a posicao
            v.findViewById<TextView>(R.id.horariorow_position).text = "#" + (item.pos+1)

            //se APD
            v.findViewById<ImageView>(R.id.horariorow_apd).showIf(item.apd == "S")

            //seta as cores baseadas no item atual da lista
            val colors = colorize(item, v.findViewById<RelativeLayout>(R.id.horariorow_left_container), v.findViewById<TextView>(R.id.horariorow_quando), app.currentCompany.toolbarColorID.asColor())
            // colorize returns a map keyed by name; these keys and types must match what it puts
            // in, or the casts fail at bind time.
            val colorForDivider   = colors["colorForDivider"] as Int
            val myMilli           = colors["myMilli"] as Long
            val itemMilli         = colors["itemMilli"] as Long

            //exibe terminais
            if (item.routes.isNotEmpty()) {
                // Only the first and last route names are shown; with a single route both labels
                // show the same name.
                v.findViewById<ConstraintLayout>(R.id.horariorow_terminals_container).show()
                v.findViewById<TextView>(R.id.horariorow_terminal1).text = item.routes.first().name.trim()
                v.findViewById<TextView>(R.id.horariorow_terminal2).text = item.routes.last().name.trim()
            }
            val colorSelecionado = colorForDivider
            val colorDeselecionado = null
            // Layout variants use either a CardView or a LinearLayout as the border. In each case
            // the background is cleared first, then set to the divider color only when this row's
            // list index equals pos.
            if (v.findViewById<View>(R.id.horariorow_border) is CardView) {
                (v.findViewById<View>(R.id.horariorow_border) as CardView?)?.setCardBackgroundColor(colorDeselecionado)
                if (pos == position) (v.findViewById<View>(R.id.horariorow_border) as CardView?)?.setCardBackgroundColor(colorSelecionado)
            }
            if (v.findViewById<View>(R.id.horariorow_border) is LinearLayout) {
                (v.findViewById<View>(R.id.horariorow_border) as LinearLayout?)?.setBackgroundColor(Color.TRANSPARENT)
                if (pos == position) (v.findViewById<View>(R.id.horariorow_border) as LinearLayout?)?.setBackgroundColor(colorSelecionado)
            }

            //janela de tempo, com base no item atual da lista, em que o compartilhamento e permitido
            val currentDate = myMilli - app.firebase.settings.timeLimitToShare.min()
            val afterDate = myMilli + 2.min()

            //se exibir o botao
            if (!(currentDate..afterDate).contains(itemMilli)) {
                v.findViewById<ImageView>(R.id.horariorow_btn_share).hide()
            }

            //botao de filtro
            v.findViewById<ImageView>(R.id.horariorow_btn_filter).hide()
            // The filter button is always hidden here, but its click handler is still attached
            // with the current item.
            v.findViewById<ImageView>(R.id.horariorow_btn_filter).setOnClickListener {
                filterListener(item)
            }

            //cliques no botao de notificacoes
            v.findViewById<ImageView>(R.id.horariorow_btn_notification).setImageResource(R.drawable.ic_notification_outline_grey_24dp)
            // contentDescription holds the alarm toggle state: "o" means no alarm and "*" means an
            // alarm is set. The click handler reads and flips it, so it is reset here for recycled
            // rows.
            v.findViewById<ImageView>(R.id.horariorow_btn_notification).contentDescription = "o"

            //encontra alarme pelo id
            if (app.user.alarms.containsKey(item.id)) {
                // An existing alarm marks the button as set and copies its alarmID onto the item,
                // so the listener can match it when the alarm is turned off.
                v.findViewById<ImageView>(R.id.horariorow_btn_notification).setImageResource(R.drawable.ic_notifications_grey_24dp)
                v.findViewById<ImageView>(R.id.horariorow_btn_notification).contentDescription = "*"
                val alarmObject = app.user.alarms[item.id] as AlarmBase
                item.alarmID = alarmObject.alarmID
            }

            // Each click flips the icon and state marker. Turning on gives the item a new random
            // alarmID from 7483640..8483640. The listener then receives "*" for on or "o" for off,
            // with item.position set to the list index.
            v.findViewById<ImageView>(R.id.horariorow_btn_notification).setOnClickListener {
                //controle visual dos alarmes
                if (it.contentDescription == "o") {
                    v.findViewById<ImageView>(R.id.horariorow_btn_notification).setImageResource(R.drawable.ic_notifications_grey_24dp)
                    it.contentDescription = "*"
                    //obtem um numero aleatorio para criacao e exclusao dos alarms
                    item.alarmID = (7483640..8483640).random()
                } else if (it.contentDescription == "*") {
                    v.findViewById<ImageView>(R.id.horariorow_btn_notification).setImageResource(R.drawable.ic_notification_outline_grey_24dp)
                    it.contentDescription = "o"
                }
                //retorna a ativacao ou desativacao do alarme
                item.position = position
                alarmListener(item, it.contentDescription.toString())
            }

            // The share, find, route and gps handlers all store the list index in item.position
            // before calling their callback, so the receiver can locate the row.
            v.findViewById<ImageView>(R.id.horariorow_btn_share).setOnClickListener {
                item.position = position
                shareListener(item)
            }

            v.findViewById<ImageView>(R.id.horariorow_btn_find).setOnClickListener {
                item.position = position
                findListener(item)
            }

            v.findViewById<ImageView>(R.id.horariorow_btn_route).setOnClickListener {
                item.position = position
                routeListener(item)
            }

            // A schedule with at least one car gets the pulsing GPS button. Otherwise it stays
            // hidden from the reset at the top of bind, although its click handler is still set.
            if (item.cars.isNotEmpty()) {
                v.findViewById<PulseView>(R.id.horariorow_btn_gps).show()
                v.findViewById<PulseView>(R.id.horariorow_btn_gps).startPulse()
            }

            v.findViewById<PulseView>(R.id.horariorow_btn_gps).setOnClickListener {
                item.position = position
                gpsListener(item)
            }
        }
    }
}
