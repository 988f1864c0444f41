// Stand-in for ChipCloud (com.adroitandroid.chipcloud.ChipCloud), which no registry serves here: a view laying
// out text chips in wrapping rows, at most one selected. A tap on a chip selects it (the listener's chipSelected)
// or, when it is the selected one, deselects it (chipDeselected); setSelectedChip selects without telling.
package com.adroitandroid.chipcloud

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.TextView

/**
 * Chip colours and corner radius are fixed here, and the layout attributes go only to ViewGroup,
 * unlike ChipCloud, which can take its selected and deselected colours and its select mode from
 * settings.
 */
class ChipCloud @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {
    private var selected = -1
    private var listener: ChipListener? = null
    private val density = resources.displayMetrics.density
    private val gap = (8 * density).toInt()

    fun addChip(label: String) {
        val index = childCount
        val chip = TextView(context).apply {
            text = label
            setPadding(gap * 2, gap, gap * 2, gap)
            setOnClickListener { onChipClick(index) }
        }
        addView(chip, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        paint(index)
    }

    fun addChips(vararg labels: String) = labels.forEach { addChip(it) }

    fun setSelectedChip(index: Int) {
        val previous = selected
        selected = index
        paint(previous)
        paint(index)
    }

    fun setChipListener(listener: ChipListener) {
        this.listener = listener
    }

    private fun onChipClick(index: Int) {
        if (index == selected) {
            setSelectedChip(-1)
            listener?.chipDeselected(index)
        } else {
            setSelectedChip(index)
            listener?.chipSelected(index)
        }
    }

    private fun paint(index: Int) {
        val chip = getChildAt(index) as? TextView ?: return
        val on = index == selected
        chip.isSelected = on
        chip.setTextColor(if (on) Color.WHITE else Color.DKGRAY)
        chip.background = GradientDrawable().apply {
            cornerRadius = 16 * density
            setColor(if (on) Color.DKGRAY else Color.LTGRAY)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE
        else MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var rowHeight = 0
        var width = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            if (x > 0 && x + child.measuredWidth > maxWidth) { x = 0; y += rowHeight + gap; rowHeight = 0 }
            x += child.measuredWidth + gap
            width = maxOf(width, x - gap)
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
        setMeasuredDimension(
            resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(y + rowHeight + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxWidth = r - l - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (x > 0 && x + child.measuredWidth > maxWidth) { x = 0; y += rowHeight + gap; rowHeight = 0 }
            child.layout(paddingLeft + x, paddingTop + y, paddingLeft + x + child.measuredWidth, paddingTop + y + child.measuredHeight)
            x += child.measuredWidth + gap
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
    }
}
