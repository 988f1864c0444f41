/*
 * Gson-mapped reply with status, message and a list of invalid fields. Each field starts empty and
 * binds to the JSON key named in its annotation.
 */
package br.com.garnovio.japassou.empresas.soul.models

import com.google.gson.annotations.SerializedName

class SiteResult {
    /**
     * Each entry names a rejected field through idref and carries its message.
     */
    class InvalidFields {
        @SerializedName("into")
        var into: String = ""
        @SerializedName("message")
        var message: String = ""
        @SerializedName("idref")
        var idref: String = ""
    }

    @SerializedName("into")
    var into: String = ""
    @SerializedName("status")
    var status: String = ""
    @SerializedName("message")
    var message: String = ""
    @SerializedName("invalidFields")
    var invalidFields: List<InvalidFields> = listOf()
}
