/*
 * Turns Portuguese day codes or day numbers into full day names through two get operators, and
 * also offers abbreviation and name tables. Both operators fall back to HOLIDAY for anything they
 * do not match.
 */
package br.com.garnovio.japassou.enums

object Days {
    const val FRI = "SEX"
    const val FRIDAY = "SEXTA"
    const val HMU = "FMU"
    const val HNE = "FNE"
    const val HOL = "FER"
    const val HOLIDAY = "FERIADO"
    const val HOLIDAYMU = "FERIADO MUNICIPAL"
    const val HOLIDAYNE = "FERIADO NACIONAL/ESTADUAL"
    const val MON = "SEG"
    const val MONDAY = "SEGUNDA"
    const val SAT = "SAB"
    const val SATURDAY = "SÁBADO"
    const val SATURDAYS = "SÁBADOS"
    const val SUN = "DOM"
    const val SUNDAY = "DOMINGO"
    const val SUNDAYS = "DOMINGOS"
    const val THU = "QUI"
    const val THURSDAY = "QUINTA"
    const val TUE = "TER"
    const val TUESDAY = "TERÇA"
    const val UTI = "UTE"
    const val UTILS = "ÚTEIS"
    const val WED = "QUA"
    const val WEDNESDAY = "QUARTA"

    /**
     * Index 0 is an empty string, so Sunday sits at 1 and Saturday at 7, one above the numbering
     * get(Int) uses: week[1] is SUNDAY, while Days[1] is MONDAY.
     */
    val weekAbbrev : Array<String> = arrayOf ("", SUN, MON, TUE, WED, THU, FRI, SAT)
    val week : Array<String> = arrayOf ("", SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY)

    /**
     * Looks up a three-letter code, e.g. "QUA" gives "QUARTA"; any other code, even FMU or FNE,
     * returns HOLIDAY.
     */
    operator fun get(day: String): String {
        return when (day) {
            SUN -> SUNDAY
            MON -> MONDAY
            TUE -> TUESDAY
            WED -> WEDNESDAY
            THU -> THURSDAY
            FRI -> FRIDAY
            SAT -> SATURDAY
            UTI -> UTILS
            else -> HOLIDAY
        }
    }

    /**
     * For example 3 gives WEDNESDAY; negatives and values above 7 return HOLIDAY.
     */
    operator fun get(day: Int): String { // 0 is Sunday, 7 means weekdays
        return when (day) {
            0 -> SUNDAY
            1 -> MONDAY
            2 -> TUESDAY
            3 -> WEDNESDAY
            4 -> THURSDAY
            5 -> FRIDAY
            6 -> SATURDAY
            7 -> UTILS
            else -> HOLIDAY
        }
    }
}
