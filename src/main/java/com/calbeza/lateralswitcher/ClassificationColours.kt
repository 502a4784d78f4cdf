/*
 * Maps a classification ID, optionally refined by a type, to a fixed colour and wraps that colour
 * in a ColorScheme. The companion's colours table is the single lookup source: colourFor builds a
 * string key from its arguments, reads the table, and falls back to ThemeColors.ebony when the key
 * is absent. A lookup changes no state, so calls need no particular order, but assigning a new map
 * to colours changes every later result.
 */
package com.calbeza.lateralswitcher

import com.calbeza.gen6.ui.ArgbColor
import app.theme.ThemeColors

/**
 * Holds no instance state; all behaviour lives in the companion object, so callers use
 * ClassificationColours.colourFor without constructing an instance.
 */
class ClassificationColours {
    /**
     * colours is a var, so the whole table can be replaced at runtime, and each colourFor call
     * reads whichever map is assigned at that moment. With mapOf, a repeated key would keep only
     * its last pair; each key in this table appears once.
     */
    companion object {
        // Keyed by classification ID, or by classification ID + '0' + type when a type is given
        var colours: Map<String, ArgbColor> = mapOf(
            "1" to ArgbColor(0x28483E),
            "2" to ArgbColor(0x28483E),
            "201" to ArgbColor(0x28483E),
            "202" to ArgbColor(0x4C453B),
            "203" to ArgbColor(0x4C453B),
            "3" to ArgbColor(0x454F36),
            "4" to ArgbColor(0x4D4236),
            "5" to ArgbColor(0x3B3A38),
            "6" to ArgbColor(0x3B3838),
            "7" to ArgbColor(0x3D5136),
            "8" to ArgbColor(0x28483E),
            "9" to ArgbColor(0x38393B),
            "162" to ArgbColor(0x38393B),
            "10" to ArgbColor(0x383A3B),
            "11" to ArgbColor(0x3B3838),
            "12" to ArgbColor(0x28483E),
            "13" to ArgbColor(0x4F3C36),
            "1300" to ArgbColor(0x36414F),
            "1301" to ArgbColor(0x4F3C36),
            "1302" to ArgbColor(0x454F36),
            "1303" to ArgbColor(0x36414F),
            "1304" to ArgbColor(0x36414F),
            "14" to ArgbColor(0x383B39),
            "15" to ArgbColor(0x375149),
            "16" to ArgbColor(0x4F3F36),
            "17" to ArgbColor(0x474E55),
            "18" to ArgbColor(0x59503D),
            "1800" to ArgbColor(0x59503D),
            "1801" to ArgbColor(0x474E55),
            "1802" to ArgbColor(0x3B3A38),
            "19" to ArgbColor(0x28483E),
            "24" to ArgbColor(0x3B3938),
            "27" to ArgbColor(0x3B3938),
            "31" to ArgbColor(0x28483E),
            "35" to ArgbColor(0x383B3B),
            "36" to ArgbColor(0x28483E),
            "37" to ArgbColor(0x3A3B38),
            "38" to ArgbColor(0x39383B),
            "55" to ArgbColor(0x3B3B3B),
            "64" to ArgbColor(0x3B3B3B),
            "65" to ArgbColor(0x383A3B),
            "66" to ArgbColor(0x393A37),
            "69" to ArgbColor(0x383A3B),
            "70" to ArgbColor(0x383A3B),
            "73" to ArgbColor(0x28483E),
            "74" to ArgbColor(0x28483E),
            "75" to ArgbColor(0x3A3B38),
            "78" to ArgbColor(0x364750),
            "79" to ArgbColor(0x3B3B3B),
            "80" to ArgbColor(0x383A3B),
            "83" to ArgbColor(0x37393A),
            "84" to ArgbColor(0x383B38),
            "85" to ArgbColor(0x4D4236),
            "88" to ArgbColor(0x3B3A38),
            "89" to ArgbColor(0x383A3B),
            "90" to ArgbColor(0x383A3B),
            "91" to ArgbColor(0x584642),
            "92" to ArgbColor(0x38393B),
            "93" to ArgbColor(0x3B3838),
            "94" to ArgbColor(0x383A3B),
            "95" to ArgbColor(0x3B3938),
            "96" to ArgbColor(0x383A3B),
            "97" to ArgbColor(0x383A3B),
            "98" to ArgbColor(0x38383B),
            "99" to ArgbColor(0x38393B),
            "100" to ArgbColor(0x3B3A38),
            "101" to ArgbColor(0x3B3839),
            "102" to ArgbColor(0x38383B),
            "103" to ArgbColor(0x383A3B),
            "104" to ArgbColor(0x3B3938),
            "105" to ArgbColor(0x38393B),
            "106" to ArgbColor(0x3B3838),
            "107" to ArgbColor(0x3B3938),
            "108" to ArgbColor(0x38393B),
            "109" to ArgbColor(0x38383B),
            "110" to ArgbColor(0x364750),
            "111" to ArgbColor(0x3B3838),
            "112" to ArgbColor(0x3B3A38),
            "127" to ArgbColor(0x383A3B),
            "114" to ArgbColor(0x383A3B),
            "115" to ArgbColor(0x3B3938),
            "116" to ArgbColor(0x3B3938),
            "117" to ArgbColor(0x383A3B),
            "118" to ArgbColor(0x383A3B),
            "119" to ArgbColor(0x383A3B),
            "120" to ArgbColor(0x383A3B),
            "121" to ArgbColor(0x383A3B),
            "122" to ArgbColor(0x383A3B),
            "123" to ArgbColor(0x383A3B),
            "124" to ArgbColor(0x383A3B),
            "125" to ArgbColor(0x383A3B),
            "126" to ArgbColor(0x3B3938),
            "113" to ArgbColor(0x3B3A38),
            "128" to ArgbColor(0x3B3938),
            "129" to ArgbColor(0x3B3A38),
            "130" to ArgbColor(0x3B3A38),
            "131" to ArgbColor(0x3B3A38),
            "132" to ArgbColor(0x3B3A38),
            "133" to ArgbColor(0x3B3A38),
            "134" to ArgbColor(0x3B3A38),
            "135" to ArgbColor(0x3B3A38),
            "136" to ArgbColor(0x3B3A38),
            "137" to ArgbColor(0x3B3A38),
            "138" to ArgbColor(0x383A3B),
            "139" to ArgbColor(0x383A3B),
            "140" to ArgbColor(0x383B3A),
            "141" to ArgbColor(0x383A3B),
            "142" to ArgbColor(0x383A3B),
            "143" to ArgbColor(0x3A3B38),
            "147" to ArgbColor(0x3B3938),
            "148" to ArgbColor(0x38393B),
            "151" to ArgbColor(0x3A383B),
            "15107" to ArgbColor(0x364C50),
            "15109" to ArgbColor(0x293339),
            "151011" to ArgbColor(0x293639),
            "152" to ArgbColor(0x3B3838),
            "153" to ArgbColor(0x3B3839),
            "154" to ArgbColor(0x38383B),
            "156" to ArgbColor(0x3B3938),
            "157" to ArgbColor(0x3B3A38),
            "159" to ArgbColor(0x3B3838),
            "14402" to ArgbColor(0x28483E),
            "14404" to ArgbColor(0x4D4236),
            "144024" to ArgbColor(0x3B3938),
            "1440145" to ArgbColor(0x383A3B),
            "1440146" to ArgbColor(0x28483E),
            "14402019" to ArgbColor(0x39383B),
            "14402020" to ArgbColor(0x36414F),
            "14402021" to ArgbColor(0x3B3A38),
            "14402022" to ArgbColor(0x454F36),
            "14402023" to ArgbColor(0x375149),
            "14402024" to ArgbColor(0x28483E),
            "14402026" to ArgbColor(0x59503D),
            "14402027" to ArgbColor(0x3D5136),
            "14402100" to ArgbColor(0x39383B),
            "14402101" to ArgbColor(0x4D4236),
            "14402102" to ArgbColor(0x28483E),
            "14402103" to ArgbColor(0x28483E),
            "14402104" to ArgbColor(0x383A3B),
            "14402106" to ArgbColor(0x3B3938),
            "14402107" to ArgbColor(0x36414F),
            "14402108" to ArgbColor(0x3B3A38)
        )

        /**
         * Returns a ColorScheme built from the looked-up colour, with matchLiveAvailable passed
         * through unchanged. A type only changes which key is read, and a missing combined key
         * does not fall back to the plain classification key. For example, classification "13"
         * with type "9" gives key "1309", which is absent, so the result uses ThemeColors.ebony
         * rather than the colour stored under "13".
         */
        fun colourFor(classificationID: String, matchLiveAvailable: Boolean, type: String? = null): ColorScheme {
            // A null type and an empty type both select the plain ID as the key. Otherwise the
            // parts are joined with a literal '0' and no delimiter: ID "151" with type "11"
            // becomes "151011", and ID "13" with type "2" becomes "1302". Because nothing marks
            // where the ID ends, different pairs can produce the same key; ID "1" with type "01"
            // and ID "10" with type "1" both give "1001".
            val key = if (!type.isNullOrEmpty()) "${classificationID}0${type ?: ""}" else classificationID
            // Any key missing from the map, including any unknown ID, yields ThemeColors.ebony, so
            // an unrecognised input still gets a colour instead of failing.
            return ColorScheme(colours[key] ?: ThemeColors.ebony, matchLiveAvailable)
        }
    }
}
