package br.com.garnovio.japassou.empresas.traversal.adapters

import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * The letter bar of a FilterPanelView: one tappable letter per item (A to Z unless other letters
 * are given); a tap hands the letter to the listener.
 */
class AlphabetAdapter(private var letters: List<String> = ('A'..'Z').map { it.toString() }, private val listener: (String) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = TextView(parent.context).apply {
            val size = (40 * resources.displayMetrics.density).toInt()
            layoutParams = ViewGroup.LayoutParams(size, size)
            gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
        }
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val letter = letters[position]
        (holder.itemView as TextView).text = letter
        holder.itemView.setOnClickListener { listener(letter) }
    }

    override fun getItemCount(): Int = letters.size

    fun replaceItems(items: List<String>) {
        letters = items
        notifyDataSetChanged()
    }

    /** Position of the letter, or null when the bar does not hold it. */
    fun find(letter: String): Int? = letters.indexOf(letter).takeIf { it >= 0 }
}
