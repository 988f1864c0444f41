/*
 * Shows a fixed list of state names as centred, padded TextViews built in code rather than
 * inflated. Each bind sets the name and a click listener that passes that same name to the
 * callback. The list is never replaced, so the count is always its size.
 */
package br.com.garnovio.japassou.empresas.traversal.adapters

import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * The states row of a filter panel: one tappable name per item; a tap hands it to the listener.
 */
class StatesAdapter(private val states: List<String>, private val listener: (String) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = TextView(parent.context).apply {
            // 8 dp in pixels through the screen density, e.g. 16 px at density 2.
            val padding = (8 * resources.displayMetrics.density).toInt()
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
        }
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val state = states[position]
        (holder.itemView as TextView).text = state
        holder.itemView.setOnClickListener { listener(state) }
    }

    override fun getItemCount(): Int = states.size
}
