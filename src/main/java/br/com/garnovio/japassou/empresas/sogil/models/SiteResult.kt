/*
 * Gson target for a server reply: status, message and into strings plus a list of per-field
 * entries.
 */
package br.com.garnovio.japassou.empresas.sogil.models

import com.google.gson.annotations.SerializedName

class SiteResult {
    @SerializedName("into")
    var into: String = ""
    @SerializedName("status")
    var status: String = ""
    @SerializedName("message")
    var message: String = ""
    /**
     * Starts as an empty list, but Gson sets fields reflectively, so an explicit JSON null can
     * still leave null here.
     */
    @SerializedName("invalidFields")
    var invalidFields: List<InvalidFields> = emptyList()

    /**
     * One entry per reported field, with its own into, message and idref strings.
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
