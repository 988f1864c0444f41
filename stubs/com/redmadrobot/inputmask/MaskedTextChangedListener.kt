// Stand-in for input-mask-android's com.redmadrobot.inputmask.MaskedTextChangedListener, which no registry serves
// here. Formats the field's text by the mask as the user types: outside brackets a character is shown as is; inside
// brackets 0/9 take a digit, A/a a letter, _/- a letter or digit. With autocomplete, the mask's literals that come
// next are shown ahead of the next character (also when the empty field gains focus).
package com.redmadrobot.inputmask

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

class MaskedTextChangedListener(
    format: String,
    private val autocomplete: Boolean,
    private val field: EditText,
    private val listener: TextWatcher?,
    private val valueListener: ValueListener?
) : TextWatcher, View.OnFocusChangeListener {

    fun interface ValueListener {
        fun onTextChanged(maskFilled: Boolean, extractedValue: String)
    }

    /** A literal (slot == null) or a slot accepting one character. */
    private class Element(val literal: Char, val slot: ((Char) -> Boolean)?)

    private val elements = mutableListOf<Element>()
    private var deleting = false
    private var formatting = false

    init {
        var inBrackets = false
        for (c in format) {
            when {
                c == '[' -> inBrackets = true
                c == ']' -> inBrackets = false
                !inBrackets -> elements.add(Element(c, null))
                c == '0' || c == '9' -> elements.add(Element(c, Char::isDigit))
                c == 'A' || c == 'a' -> elements.add(Element(c, Char::isLetter))
                else -> elements.add(Element(c, Char::isLetterOrDigit))
            }
        }
    }

    /** The formatted text, the characters it took from [text] and whether every slot is filled. */
    private fun applyMask(text: String, complete: Boolean): Triple<String, String, Boolean> {
        val input = text.filter { c -> elements.any { it.slot?.invoke(c) == true } }
        val out = StringBuilder()
        val value = StringBuilder()
        var i = 0
        for (e in elements) {
            val slot = e.slot
            if (slot == null) {
                if (i < input.length || complete) out.append(e.literal) else break
            } else {
                while (i < input.length && !slot(input[i])) i++
                if (i >= input.length) break
                out.append(input[i]); value.append(input[i]); i++
            }
        }
        return Triple(out.toString(), value.toString(), value.length == elements.count { it.slot != null })
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        listener?.beforeTextChanged(s, start, count, after)
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (!formatting) deleting = before > 0 && count == 0
        listener?.onTextChanged(s, start, before, count)
    }

    override fun afterTextChanged(s: Editable?) {
        if (formatting) return
        val (text, value, filled) = applyMask(s?.toString() ?: "", autocomplete && !deleting)
        if (text != s?.toString()) {
            formatting = true
            field.setText(text)
            field.setSelection(text.length)
            formatting = false
        }
        listener?.afterTextChanged(field.text)
        valueListener?.onTextChanged(filled, value)
    }

    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        if (autocomplete && hasFocus && field.text.isEmpty()) {
            deleting = false
            afterTextChanged(field.text)
        }
    }
}
