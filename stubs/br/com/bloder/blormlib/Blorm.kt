// Stand-in for Blorm (br.com.bloder.blormlib.Blorm), a form validator no registry serves here: the submit view
// runs every check, shows each failing field's message as its TextView error, and calls onSuccess only when all pass.
package br.com.bloder.blormlib

import android.view.View
import android.widget.TextView
import br.com.bloder.blormlib.validation.Action
import br.com.bloder.blormlib.validation.Validation

class Blorm {
    class Builder {
        private class Check(val field: TextView, val message: String, val validation: Validation)

        private val checks = mutableListOf<Check>()
        private var current: TextView? = null
        private var success: Action? = null

        fun field(field: TextView): Builder = apply { current = field }

        fun andField(field: TextView): Builder = field(field)

        fun `is`(message: String, validation: Validation): Builder =
            apply { checks.add(Check(current!!, message, validation)) }

        fun onSuccess(action: Action): Builder = apply { success = action }

        fun onSubmit(submit: View) {
            submit.setOnClickListener { submit() }
        }

        private fun submit() {
            val failed = checks.filter { !it.validation.validate(it.field) }
            checks.map { it.field }.distinct().forEach { field ->
                field.error = failed.firstOrNull { it.field == field }?.message
            }
            if (failed.isEmpty()) success?.call() else failed.first().field.requestFocus()
        }
    }
}
