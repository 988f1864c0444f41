/*
 * Gson result of a site request, with status, message and field-level errors. Every field defaults
 * to empty, so missing JSON keys leave usable values.
 */
package br.com.garnovio.japassou.empresas.metroplan.models

import com.google.gson.annotations.SerializedName

class SiteResult {
	@SerializedName("into")
	var into: String = ""

	@SerializedName("status")
	var status: String = ""

	@SerializedName("message")
	var message: String = ""

	@SerializedName("invalidFields")
	var invalidFields : List<InvalidFields> = listOf()

	class InvalidFields {
		@SerializedName("into")
		var into: String = ""

		@SerializedName("message")
		var message: String = ""

		@SerializedName("idref")
		var idref: String = ""
	}
}
