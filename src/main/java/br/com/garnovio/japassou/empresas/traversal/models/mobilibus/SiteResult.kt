/*
 * Mutable response model; the SerializedName annotations let Gson map the JSON keys into, status,
 * message and invalidFields onto these fields.
 */
package br.com.garnovio.japassou.empresas.traversal.models.mobilibus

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
     * One entry of invalidFields; any key absent from the JSON keeps its empty-string default.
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
