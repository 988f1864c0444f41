/*
 * Pairs each action constant with a lowercase string held in value, which is declared var.
 */
package br.com.garnovio.japassou.enums

enum class Action(var value: String) {
    HIDE("hide"),
    HIDE_ANIMATED("hideanimated"),
    OPEN("open"),
    OPEN_ANIMATED("openanimated"),
    UPDATE("update"),
    UPDATE_STATES("updatestates")
}
