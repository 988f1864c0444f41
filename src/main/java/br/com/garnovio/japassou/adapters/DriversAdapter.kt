/*
 * Lists CompanyBase entries as rows and forwards taps on active rows to listener. Each bind first
 * resets the name color and background, then sets the bus icon's visibility by whether the row is
 * the last one. It then either fills an active row with a brighter name, an icon looked up by
 * nameF and a click handler, or clears the icon and handler for an inactive row. Both branches
 * write the same views, so a recycled row keeps nothing from its previous item.
 */
package br.com.garnovio.japassou.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.app.JPApplication
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.inflate
import br.com.garnovio.japassou.models.CompanyBase

class DriversAdapter(private var list: List<CompanyBase>,
                     var listener: (CompanyBase) -> Unit
                     ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var app: JPApplication = App()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = parent.inflate(R.layout.company_driver_row)
        return ItemViewHolder(view)
    }

    /**
     * onCreateViewHolder only creates ItemViewHolder; the safe cast would skip any other holder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.bind(list[position], position)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: CompanyBase, position: Int) {

            with(itemView) {

                findViewById<TextView>(R.id.driverrow_nome).text = item.name
                findViewById<TextView>(R.id.driverrow_nome).setTextColor(R.color.white_smoke.asColor())
                findViewById<RelativeLayout>(R.id.driverrow_back).setBackgroundColor(R.color.grey_400.asColor())

                // The last row hides the bus icon, and every other row sets it visible again,
                // since a recycled holder may have been the last row before.
                if (position == list.size - 1) {
                    //last
                    findViewById<ImageView>(R.id.driverrow_bus).hide()

                } else {
                    findViewById<ImageView>(R.id.driverrow_bus).visibility = View.VISIBLE
                }

                if (item.active) {

                    findViewById<TextView>(R.id.driverrow_nome).setTextColor(R.color.white.asColor())
                    // For a nameF of "ABC" this looks up ic_onibus_abc_with_background;
                    // getIdentifier returns 0 when no drawable has that name.
                    var drawableId = resources.getIdentifier("ic_onibus_" + item.nameF.toLowerCase() + "_with_background", "drawable", context.packageName)
                    findViewById<ImageView>(R.id.driverrow_bus).setImageResource(drawableId)

                    findViewById<RelativeLayout>(R.id.driverrow_back).setOnClickListener {
                        // The row index is written into the item so the listener receives it along
                        // with the item.
                        item.position = position
                        listener.invoke(item)
                    }

                } else {
                    // Inactive rows clear both the image and the click handler, so a holder
                    // recycled from an active row neither shows that row's icon nor reacts to
                    // taps.
                    findViewById<ImageView>(R.id.driverrow_bus).setImageDrawable(null)
                    findViewById<RelativeLayout>(R.id.driverrow_back).setOnClickListener(null)
                }

            }
        }

    }
}
