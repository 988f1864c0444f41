/*
 * Shows Base items as filter tiles in a RecyclerView and passes a tapped item to listener. Each
 * row inflates filter_item, and ItemViewHolder.bind fills it and wires the click. find maps a
 * JSON-encoded Base back to its index, writing position into items as it goes.
 */
package br.com.garnovio.japassou.empresas.veppo.adapters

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
import br.com.garnovio.japassou.models.backend.Base

import kotlinx.android.synthetic.main.filter_item.view.*
import kotlinx.serialization.decodeFromString

class TiposAdapter(private var list:List<Base>,
					var listener:(Base) -> Unit) : Adapter<RecyclerView.ViewHolder>() {
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		val view = parent.inflate(R.layout.filter_item)
		
		return ItemViewHolder(view)
	}
	
	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		(holder as? ItemViewHolder)?.bind(list[position], position)
	}
	
	override fun getItemCount() = list.size
	
	/**
	 * Empty obj gives a null base that no item equals, so the result is -1; matching uses Base's
	 * equals.
	 */
	override fun find(obj:String):Int {
		val base:Base? = if(obj == "") null else json.decodeFromString(obj)
		// Every item visited gets its index stored as position
		list.forEachIndexed { index, base1 ->
			base1.position = index
			if(base1 == base)
				return index
		}
		
		// Reached only without a match, so every item now holds its index.
		return -1
	}
	
	inner class ItemViewHolder(view:View):RecyclerView.ViewHolder(view) {
		fun bind(item:Base, position:Int) = with(itemView) {
			// Tile size is the current company's height and width passed through dp.
			filteritem_container.layoutParams.height = App().currentCompany.height.dp()
			filteritem_container.layoutParams.width = App().currentCompany.width.dp()
			filteritem_id.setTextColor(R.color.veppoColorFilterText.asColor())
			filteritem_description.setTextColor(R.color.veppoColorFilterText.asColor())
			filteritem_id.text = item.text.asHtml()
			filteritem_description.text = item.text.asHtml()
			// The bound position is stamped on the item before listener sees it.
			filteritem_container.setOnClickListener {
				item.position = position
				listener(item)
			}
		}
	}
}
