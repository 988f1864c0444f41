// Stand-in for Blorm's br.com.bloder.blormlib.validation.Validation: one check of a form field.
package br.com.bloder.blormlib.validation

import android.widget.TextView

fun interface Validation {
    fun validate(field: TextView): Boolean
}
