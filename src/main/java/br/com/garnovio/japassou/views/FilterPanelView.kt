/*
 * A sliding filter panel that inflates its own layout and holds a title, an information text, a
 * calendar, a horizontal letter strip, a flexbox item list and an osmdroid map that can be swapped
 * with the list. XML attributes set the section flags, and each flag's setter shows or hides its
 * section at once. A spacer of position × 48 dp pushes the panel down, and the toggle button
 * collapses or restores that spacer. open, close, back and update move the panel between the
 * opened, closed and filtered flags. listAdapter stores a name-keyed filter that performFilter
 * turns into a simulated click on the matching list item.
 */
package br.com.garnovio.japassou.views

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import android.widget.CalendarView
import android.widget.RelativeLayout

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.empresas.traversal.adapters.AlphabetAdapter
import br.com.garnovio.japassou.extensions.addDays
import br.com.garnovio.japassou.extensions.asDate
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.dp
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.extensions.showIf
import br.com.garnovio.japassou.interfaces.Adapter
import br.com.garnovio.japassou.util.FlexboxLayoutManagerWrapper
import br.com.garnovio.japassou.util.SpaceItemDecoration

import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.JustifyContent

import khronos.Dates

import kotlinx.android.synthetic.main.filter_panel_view.view.*

import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.compass.CompassOverlay
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

class FilterPanelView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * Besides the state setter, init sets this to true only when position is 0, and open and back
     * set it to true.
     */
    var isOpened = false
    /**
     * Spacer step in dp units, multiplied by position; for example position 2 gives a 96 dp spacer
     * above the panel.
     */
    private val MARGIN_TOP = 48
    private val PADDING_TOP = 8
    var icon: Int = R.drawable.ic_bus_circle_black_32dp
        set(value) {
            field = value
            // The drawable goes in the start (left) slot of the title, with no top, end or bottom
            // drawable.
            panel_title.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(context.resources, value, null), null, null, null)
        }
    var isClosed = false
    var isFiltered = false
    var isExpanded = false
    var useInformation = false
        set(value) {
            field = value
            panel_information.showIf(value)
        }
    var information: String = "information"
        set(value) {
            field = value
            panel_information.text = value
        }
    var useCalendar = false
        set(value) {
            field = value
            panel_calendar_container.showIf(value)
            // Turning the calendar on switches off the information, letters and list sections so
            // the calendar stands alone; turning it off does not bring them back.
            if (value) {
                useInformation = false
                useLetters = false
                useList = false
            }
        }
    var date: Long = Dates.today.time
        set(value) {
            // The initial Dates.today value never passes through this setter, so the calendar
            // widget is not updated until date is assigned.
            field = value
            panel_calendar.date = value
            // Dates earlier than two days before the chosen date cannot be picked; for a date of
            // the 10th, the 8th is the earliest allowed.
            panel_calendar.minDate = value.asDate().addDays(-2).time
        }
    var name: String = ""
    var position: Int = 0
    // 0 = closed, 1 = filtered, 2 = opened
    var state: Int = 2
        set(value) {
            // For 0, 1 or 2 exactly one flag becomes true; any other value leaves all three false.
            field = value
            isClosed = value == 0
            isFiltered = value == 1
            isOpened = value == 2
        }
    var titleDefault: String = ""
    var title: String = "company"
        set(value) {
            field = value
            panel_title.text = value.asHtml()
            // The first title assigned (in init, the XML title or the fallback string) becomes the
            // default that back() restores.
            if (titleDefault.isEmpty()) {
                titleDefault = value
            }
        }
    fun setLettersAdapter(adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>?) {
        panel_letters.adapter = adapter
        // The fall animation only plays on the first adapter after construction or after close()
        // resets withLetters.
        if (!withLetters) panel_letters.scheduleLayoutAnimation()
        withLetters = true
    }
    var withLetters = false
    var useList = true
        set(value) {
            field = value
            panel_list_container.showIf(value)
        }
    var useLetters = false
        set(value) {
            field = value
            panel_letters.showIf(value)
        }
    var useMapOrList = false
        set(value) {
            field = value
            panel_map_or_list_container.showIf(value)
            panel_map.showIf(value)
            // The shadow is given fresh 5 dp, full-width parameters placed below the spacer, which
            // drops any earlier layout rules it had.
            panel_shadow.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5.dp).apply {
                addRule(BELOW, R.id.panel_space)
            }
            panel_shadow.showIf(value)
        }
    var showMap = false
    var filter: Map<String, String>? = null

    init {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.filter_panel_view, this)
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.FilterPanelView)
        icon = typedArray.getResourceId(R.styleable.FilterPanelView_icon, icon)
        information = typedArray.getString(R.styleable.FilterPanelView_information) ?: context.getString(R.string.info_metroplan_horarios)
        name = typedArray.getString(R.styleable.FilterPanelView_name) ?: ""
        position = typedArray.getInt(R.styleable.FilterPanelView_position, position)
        state = typedArray.getInt(R.styleable.FilterPanelView_state, state)
        title = typedArray.getString(R.styleable.FilterPanelView_title) ?: context.getString(R.string.title_company)
        // useCalendar is applied before the other section flags, so useInformation, useLetters or
        // useList set explicitly in XML can switch on again a section that the calendar just
        // switched off.
        useCalendar = typedArray.getBoolean(R.styleable.FilterPanelView_useCalendar, useCalendar)
        useInformation = typedArray.getBoolean(R.styleable.FilterPanelView_useInformation, useInformation)
        useLetters = typedArray.getBoolean(R.styleable.FilterPanelView_useLetters, useLetters)
        useList = typedArray.getBoolean(R.styleable.FilterPanelView_useList, useList)
        useMapOrList = typedArray.getBoolean(R.styleable.FilterPanelView_useMapOrList, useMapOrList)
        typedArray.recycle()
        // A panel at position 0 starts opened, has no toggle and gets a zero-height spacer.
        isOpened = position == 0
        panel_toggle.showIf(position != 0)
        panel_container.setBackgroundResource(R.drawable.ic_background_panel_rounded)
        panel_space.layoutParams.height = position * MARGIN_TOP.dp
        val flexboxLayoutManager = FlexboxLayoutManagerWrapper(context).apply {
            flexDirection = FlexDirection.ROW
            flexWrap = FlexWrap.WRAP
            justifyContent = JustifyContent.CENTER
            alignItems = AlignItems.FLEX_START
        }
        panel_list.apply {
            layoutManager = flexboxLayoutManager
            layoutAnimation = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
            setHasFixedSize(true)
        }
        panel_list.addItemDecoration(SpaceItemDecoration(4f, 3f, 4f, 3f))
        panel_letters.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        panel_letters.setHasFixedSize(true)
        // The shadow only appears once the list has scrolled away from its top, when it can still
        // scroll upward.
        panel_list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (!recyclerView.canScrollVertically(-1)) {
                    panel_shadow.hide()
                } else {
                    panel_shadow.show()
                }
            }
        })
        panel_toggle.setOnClickListener {
            // Expanding animates the spacer from its current height to 0 over 200 ms so the panel
            // rises; collapsing animates it back to position × 48 dp.
            when (isExpanded) {
                false -> {
                    isExpanded = true
                    ViewAnimator.animate(panel_space).height(panel_space.layoutParams.height.toFloat(), 0f)
                            .decelerate().duration(200).start()
                    panel_toggle.setImageResource(R.drawable.ic_collapse_black_24dp)
                }
                true -> {
                    isExpanded = false
                    ViewAnimator.animate(panel_space).height(0f, position.toFloat() * MARGIN_TOP.dp)
                            .decelerate().duration(200).start()
                    panel_toggle.setImageResource(R.drawable.ic_expand_black_24dp)
                }
            }
            requestLayout()
        }
        // Each button sets showMap to the wanted view before the toggle reads it to pick a branch.
        panel_show_list.setOnClickListener { showMap = false; toggleBetweenMapOrList() }
        panel_show_map.setOnClickListener { showMap = true; toggleBetweenMapOrList() }
    }


    fun listAdapter(adapter: Adapter<RecyclerView.ViewHolder>? = null, filter: Map<String, String>? = null) {
        // The filter must be stored before performFilter, which reads it to choose the item to
        // select.
        this.filter = filter
        panel_list.adapter = adapter as RecyclerView.Adapter<*>?
        panel_list.scheduleLayoutAnimation()
        performFilter(adapter)
    }

    fun onDateChangeListener(listener: CalendarView.OnDateChangeListener) {
        panel_calendar.setOnDateChangeListener(listener)
    }

    fun onTitleClickListener(listener: View.OnClickListener) {
        panel_title.setOnClickListener(listener)
    }

    fun open(duration: Long = 500, vararg y: Float = floatArrayOf(1000f, 0f)) {
        // The slide and fade-in only run when the panel is not already opened; by default it moves
        // from 1000 px below to its place over 500 ms.
        if (!isOpened) {
            isClosed = false
            isFiltered = false
            isOpened = true
            ViewAnimator.animate(this).translationY(*y).alpha(0f, 1f)
                    .decelerate().duration(duration).onStart { show(); requestLayout() }.start()
        }
        panel_shadow.showIf(useMapOrList)
    }

    fun close(duration: Long = 500, vararg y: Float = floatArrayOf(0f, 1000f)) {
        // back() first resets the title and sections, so a later open() shows the unfiltered
        // panel.
        back()
        isClosed = true
        isFiltered = false
        isOpened = false
        withLetters = false
        ViewAnimator.animate(this).translationY(*y).alpha(1f, 0f)
                .decelerate().duration(duration).onStop { if (isClosed) hide() }.start()
    }

    fun back() {
        isClosed = false
        isFiltered = false
        isOpened = true
        // Any expansion from the toggle is undone before the sections are restored.
        panelIsExpanded()
        title = titleDefault
        panel_information.showIf(useInformation)
        if (useLetters) {
            panel_letters.showIf(useLetters)
            panel_letters.scheduleLayoutAnimation()
        }
        if (useList) {
            panel_list_container.showIf(useList)
            // Scrolling to the top is posted 100 ms later on the calling thread's looper, giving
            // the list time to become visible first.
            Handler().postDelayed({
                panel_list.smoothScrollToPosition(0)
            }, 100)
            panel_list.scheduleLayoutAnimation()
        }
        if (useMapOrList) {
            panel_map_or_list_container.showIf(useMapOrList)
            panel_map.showIf(useMapOrList)
        }
        panel_calendar_container.showIf(useCalendar)
        // As in init, only panels above position 0 offer the expand toggle.
        panel_toggle.showIf(if (position != 0) true else false)
    }

    fun update(titleNew: String) {
        title = titleNew
        // Only the title and the information text stay visible; isOpened and isClosed keep their
        // previous values.
        isFiltered = true
        panel_toggle.hide()
        panel_letters.hide()
        panel_list_container.hide()
        panel_calendar_container.hide()
        panel_map_or_list_container.hide()
        panel_map.hide()
        panelIsExpanded()
    }

    fun updatePosition(pos: Int = 0) {
        position = pos
        // The spacer height changes at once, without animation; toggle visibility is not updated.
        panel_space.layoutParams.height = position * MARGIN_TOP.dp
    }

    fun performTitleClick() {
        panel_title.performClick()
    }

    fun initMap(mer: MapEventsReceiver): MapView {
        // The map uses Mapnik tiles, zoom levels 1 to 21, no vertical world repetition and a
        // latitude scroll limit, then starts centred on a fixed point at zoom 17.
        panel_map.apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setBuiltInZoomControls(true)
            setMultiTouchControls(true)
            setMinZoomLevel(1.0)
            setMaxZoomLevel(21.0)
            isVerticalMapRepetitionEnabled = false
            setScrollableAreaLimitLatitude(85.05112877980659, -85.05112877980659, 0)
            with(controller) {
                setCenter(GeoPoint(-30.027539, -51.228092))
                setZoom(17.0)
            }
            overlays.apply {
                // Tap event listener:
                add(MapEventsOverlay(mer))
                // Add others map event listeners.
                add(MyLocationNewOverlay(GpsMyLocationProvider(context), findViewById<MapView>(R.id.panel_map)).apply { enableMyLocation() })
                // The location and compass overlays start tracking right away; the rotation
                // overlay lets users rotate the map with two fingers.
                add(CompassOverlay(context, InternalCompassOrientationProvider(context), findViewById<MapView>(R.id.panel_map)).apply { enableCompass() })
                add(RotationGestureOverlay(context, findViewById<MapView>(R.id.panel_map)).apply { isEnabled = true })
            }
        }
        panel_shadow.show()
        // The caller gets the configured map so it can add its own overlays or move the camera.
        return panel_map
    }

    fun lettersSmoothScrollTo(letter: String = "A") {
        // If the adapter is missing or not an AlphabetAdapter, the strip scrolls to position 0.
        panel_letters.smoothScrollToPosition((panel_letters.adapter as? AlphabetAdapter)?.find(letter) ?: 0)
    }

    fun listSmoothScrollTo(position: Int = 0) {
        panel_list.smoothScrollToPosition(position)
    }

    private fun panelIsExpanded() {
        // Does nothing unless the toggle left the panel expanded; otherwise the spacer animates
        // back to position × 48 dp and the expand icon returns.
        if (isExpanded) {
            isExpanded = false
            ViewAnimator.animate(panel_space).height(0f, position.toFloat() * MARGIN_TOP.dp)
                    .decelerate().duration(200).start()
            panel_toggle.setImageResource(R.drawable.ic_expand_black_24dp)
        }
    }

    fun performFilter(adapter: Adapter<RecyclerView.ViewHolder>? = null, obj: Any? = null) {
        if (adapter == null) return
        var pos = -1
        // The filter is keyed by this panel's name; for example a name of "linha" with filter
        // {"linha" to "A1"} selects whatever position adapter.find("A1") returns.
        if (filter != null && filter?.keys?.contains(name) == true) {
            pos = adapter.find(filter!![name]!!)
        }
        if (pos > -1) {
            // The click waits for the next pre-draw pass, when the list has laid out its rows, and
            // only runs for a found position (pos above -1).
            panel_list.viewTreeObserver?.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    return try {
                        // If that row has no bound view holder yet, the safe calls skip the click,
                        // but the listener is still removed, so selection is tried only once.
                        panel_list?.findViewHolderForAdapterPosition(pos)?.itemView?.performClick()
                        panel_list?.viewTreeObserver?.removeOnPreDrawListener(this)
                        true
                    } catch (e: Exception) {
                        false
                    }
                }
            })
        }
    }

    private fun toggleBetweenMapOrList() {
        // The map branch shows the map and its shadow and darkens the map button; the list branch
        // does the reverse and greys the map button.
        when (showMap) {
            true -> {
                showMap = false
                panel_map.show()
                panel_shadow.show()
                panel_list.hide()
                panel_show_map.setColorFilter(resources.getColor(R.color.black))
                panel_show_list.setColorFilter(resources.getColor(R.color.grey_600))
            }
            false -> {
                showMap = true
                panel_list.show()
                panel_shadow.hide()
                panel_map.hide()
                panel_show_list.setColorFilter(resources.getColor(R.color.black))
                panel_show_map.setColorFilter(resources.getColor(R.color.grey_600))
            }
        }
    }
}
