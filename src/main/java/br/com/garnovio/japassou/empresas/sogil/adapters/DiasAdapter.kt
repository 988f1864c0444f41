/*
 * Fills a RecyclerView with Day entries shown as filter rows and passes the tapped Day to the
 * listener. Each row takes its width and height from the current company and shows the Day's value
 * and text. find turns a JSON Day into its list index. Along the way it sets position on each
 * element it passes.
 */
package br.com.garnovio.japassou.empresas.sogil.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.dp
import br.com.garnovio.japassou.extensions.inflate
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.interfaces.Adapter
import br.com.garnovio.japassou.models.backend.Day

import kotlinx.serialization.decodeFromString

class DiasAdapter(
  private var list: List<Day>,
  var listener: (Day) -> Unit
): Adapter<RecyclerView.ViewHolder>() {

  inner class ItemViewHolder(view: View): RecyclerView.ViewHolder(view) {
    fun bind(item: Day, position: Int) {
      with(itemView) {
        // Height and width come from App().currentCompany through dp() on each bind, so a reused
        // row never keeps an old size.
        findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.height = App().currentCompany.height.dp()
        findViewById<LinearLayout>(R.id.filteritem_container).layoutParams.width = App().currentCompany.width.dp()

        findViewById<TextView>(R.id.filteritem_id).setTextColor(R.color.sogilColorFilterText.asColor())
        findViewById<TextView>(R.id.filteritem_description).setTextColor(R.color.sogilColorFilterText.asColor())

        findViewById<TextView>(R.id.filteritem_id).text = item.value

        // toString() sets the description to a plain String built from what asHtml returns, rather
        // than to that value itself.
        findViewById<TextView>(R.id.filteritem_description).text = item.text.asHtml().toString()
        findViewById<LinearLayout>(R.id.filteritem_container).setOnClickListener {
          // Stamping position just before the callback hands the listener the Day along with its
          // bound adapter index.
          item.position = position
          listener(item)
        }
      }
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = ItemViewHolder(parent.inflate(R.layout.filter_item))

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    (holder as? ItemViewHolder)?.bind(list[position], position)
  }

  override fun getItemCount(): Int = list.size

  override fun find(obj: String): Int {
    // For an empty string i is null, which no non-null Day equals, so every item is visited and -1
    // comes back.
    val i = if (obj.isEmpty()) { null } else { json.decodeFromString<Day?>(obj) }
    // Refreshes each item's position up to the match
    list.forEachIndexed { index, element ->
      element.position = index
      if (element == i) return index
    }
    // No element matched, and every element's position now holds its own index.
    return -1
  }
}
