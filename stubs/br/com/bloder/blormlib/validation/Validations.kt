// Stand-in for Blorm's br.com.bloder.blormlib.validation.Validations: the checks the app uses.
package br.com.bloder.blormlib.validation

import android.util.Patterns

object Validations {
    /** The field holds something besides blanks. */
    val filled = Validation { it.text.toString().isNotBlank() }

    /** The field holds an e-mail address. */
    val email = Validation { Patterns.EMAIL_ADDRESS.matcher(it.text.toString().trim()).matches() }
}
