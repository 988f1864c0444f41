/*
 * Gson fills these fields from a server reply by their SerializedName keys; a missing key leaves
 * the empty default.
 */
package br.com.garnovio.japassou.empresas.vicasa.models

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
     * Each entry describes one rejected field by idref, with its own message.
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
