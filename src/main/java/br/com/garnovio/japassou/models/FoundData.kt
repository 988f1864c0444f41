/*
 * Holds one record's direction, service code, days, line and hour text, plus user reports keyed by
 * string.
 */
package br.com.garnovio.japassou.models

class FoundData(
    var direction: String = "",
    var service: String = "",
    var days: String = "",
    var line: String = "",
    var hour: String = "",
    var users: Map<String, FoundUserData> = mutableMapOf()
) {
    /**
     * Exact, case-sensitive match; unknown or empty codes give an empty string.
     */
    fun getServiceF() = when(service) {
        "SEM" -> "Semidireto"
        "ADA" -> "Adaptados"
        "COM" -> "Comum"
        "EXE" -> "Executivo"
        "FAC" -> "Faculdade"
        "INT" -> "Integração"
        "MET" -> "Metropolitano"
        "MUN" -> "Municipal"
        "ROT" -> "Rotas"
        "SEL" -> "Seletivo"
        "TOD" -> "Todos"
        "URB" -> "Urbano"
        else -> ""
    }
}
