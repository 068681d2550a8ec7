/*
 * Maps string icon codes to drawable resource ids, and getAllIcon builds its ordered array from
 * that same mapping.
 */
package com.zalveza.kommas.extension

import com.zalveza.kommas.R

fun getWoroIcon(icon: String): Int {
    // Any unmatched string falls through to the travel icon, including "11", an empty string or an
    // unknown code.
    return when (icon) {
        "0" -> R.drawable.icon_ambulance // AMBULANCES
        "1" -> R.drawable.icon_basketball // BASKETBALL
        "2" -> R.drawable.icon_birthday // BIRTHDAY
        "3" -> R.drawable.icon_cafe // CAFE_DRINKS
        "4" -> R.drawable.icon_dancing // DANCE
        "5" -> R.drawable.icon_handshake // EXCHANGE
        "6" -> R.drawable.icon_musical // MUSICAL
        "7" -> R.drawable.icon_restaurant // RESTAURANT
        "8" -> R.drawable.icon_running // RUNNING
        "9" -> R.drawable.icon_shopping // SHOPPING
        "10" -> R.drawable.icon_sick // SICK
        else -> R.drawable.icon_travel // TRAVEL
    }
}

fun getAllIcon(): Array<Int> {
    // Index i holds the icon for code i, so the array has 12 entries and position 11 is the travel
    // fallback. A new code must be added both here and in the when above.
    val elements: Array<Int> = arrayOf(
        getWoroIcon("0"), getWoroIcon("1"), getWoroIcon("2"), getWoroIcon("3"), getWoroIcon("4"), getWoroIcon(
            "5"),
        getWoroIcon("6"), getWoroIcon("7"), getWoroIcon("8"), getWoroIcon("9"), getWoroIcon("10"), getWoroIcon("11"))
    return elements
}
