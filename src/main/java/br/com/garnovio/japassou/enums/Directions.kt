package br.com.garnovio.japassou.enums

class Directions {
    companion object {
        const val BB = "BB" //BB - CIRCULAR BAIRRO
        const val BBF = "CIRCULAR DO BAIRRO" //BB - CIRCULAR BAIRRO
        const val BC = "BC" //BC - BAIRRO CENTRO
        const val BCF = "BAIRRO-CENTRO" //BC - BAIRRO CENTRO
        const val CB = "CB" //CB - CENTRO BAIRRO
        const val CBF = "CENTRO-BAIRRO" //CB - CENTRO BAIRRO
        const val CC = "CC" //CC - CENTRAL OU TREM
        const val CCF = "CIRCULAR DO CENTRO OU ESTAÇÃO TREM" //CC - CENTRAL OU TREM
        const val CI = "CI" //CI - CENTRO INTERIOR
        const val CIF = "CENTRO-INTERIOR" //CI - CENTRO INTERIOR
        const val IC = "IC" //IC - INTERIOR CENTRO
        const val ICF = "INTERIOR-CENTRO" //IC - INTERIOR CENTRO

        /**
         * Maps a two-letter code to its full label. The match is exact and case-sensitive, so "bc"
         * or an unknown code returns an empty string, never null.
         */
        operator fun get(dir: String): String {
            return when (dir) {
                BB -> BBF
                BC -> BCF
                CB -> CBF
                CC -> CCF
                CI -> CIF
                IC -> ICF
                else -> ""
            }
        }
    }
}
