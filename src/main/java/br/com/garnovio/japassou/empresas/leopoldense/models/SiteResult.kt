/*
 * Gson-mapped reply to a site request: a status, a message and a list of validation errors, each
 * tied to a field reference through idref.
 */
package br.com.garnovio.japassou.empresas.leopoldense.models

import com.google.gson.annotations.SerializedName

class SiteResult {
    @SerializedName("into")
    var into: String = ""

    @SerializedName("status")
    var status: String = ""

    @SerializedName("message")
    var message: String = ""

    @SerializedName("invalidFields")
    var invalidFields: List<InvalidFields> = emptyList()

    class InvalidFields {
        @SerializedName("into")
        var into: String = ""

        @SerializedName("message")
        var message: String = ""

        @SerializedName("idref")
        var idref: String = ""
    }
}
