/*
 * A RecyclerView adapter that shows cities as filter tiles, each tile sized from the current
 * company's width and height in dp. A click writes the tile's bound position into its City before
 * the listener is called. find decodes a City from JSON and returns its index, stamping positions
 * on the cities it passes.
 */
package br.com.garnovio.japassou.empresas.sogil.adapters

import android.graphics.Point
import android.util.DisplayMetrics
import android.view.Display
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.dp
import br.com.garnovio.japassou.extensions.inflate
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.interfaces.Adapter
import br.com.garnovio.japassou.models.backend.City

import kotlinx.android.synthetic.main.filter_item.view.*
import kotlinx.serialization.decodeFromString

import org.jetbrains.anko.windowManager

class CidadesAdapter(private var list: List<City>, var listener: (City) -> Unit) : Adapter<RecyclerView.ViewHolder>() {
	val display: Display = App.invoke().windowManager.defaultDisplay
	val size: Point = Point()
	val metrics: DisplayMetrics = DisplayMetrics()

	/**
	 * Fills size and metrics from the default display once, when the adapter is constructed.
	 */
	init {
		display.getSize(size)
		display.getMetrics(metrics)
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		val view = parent.inflate(R.layout.filter_item)
		return ItemViewHolder(view)
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		(holder as? ItemViewHolder)?.bind(list[position], position)
	}

	override fun getItemCount(): Int = list.size

	inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
		fun bind(item: City, position: Int) {
			with(itemView) {
				filteritem_container.layoutParams.height = dp(App.invoke().currentCompany.height)
				filteritem_container.layoutParams.width = dp(App.invoke().currentCompany.width)
				filteritem_id.setTextColor(asColor(R.color.sogilColorFilterText))
				filteritem_description.setTextColor(asColor(R.color.sogilColorFilterText))
				filteritem_id.text = item.value
				filteritem_description.text = item.text.asHtml()
				// The position captured at bind time is stored on the item before the listener is
				// called.
				filteritem_container.setOnClickListener {
					item.position = position
					listener.invoke(item)
				}
			}
		}
	}

	/**
	 * An empty string gives a null target, which matches no city. The scan sets each city's
	 * position to its index until it reaches a match, so for [A, B, C] with obj encoding B, A and
	 * B get 0 and 1, the method returns 1, and C is untouched. With no match it returns -1.
	 */
	override fun find(obj: String): Int {
		val t: City? = if (obj.isNotEmpty()) json.decodeFromString<City?>(obj) else null
		list.onEachIndexed { index, city ->
			city.position = index
			if (city == t) return index
		}
		return -1
	}
}
