/*
 * Gson target for a server reply with a status and a message, plus a list of per-field errors. The
 * strings default to empty and the list to an empty list.
 */
package br.com.garnovio.japassou.empresas.transcal.models

import com.google.gson.annotations.SerializedName

class SiteResult {
    @SerializedName("into")
    var into: String = ""

    @SerializedName("status")
    var status: String = ""

    @SerializedName("message")
    var message: String = ""

    @SerializedName("invalidFields")
    var invalidFields: List<InvalidFields> = listOf()

    /**
     * Error entry for one field, reusing the outer into and message keys.
     */
    class InvalidFields {
        @SerializedName("into")
        var into: String = ""

        @SerializedName("message")
        var message: String = ""

        @SerializedName("idref")
        var idref: String = ""
    }
}
