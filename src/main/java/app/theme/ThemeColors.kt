/*
 * Holds the app's fixed color palette as named ArgbColor constants. Each color is built once from
 * a hex RGB value, and some also pass a float as a second argument. Callers read them through the
 * class name, such as ThemeColors.dusk, without creating an instance. Several names hold the same
 * values, and background is an alias of another entry.
 */
package app.theme

import com.calbeza.gen6.ui.ArgbColor

class ThemeColors {

    /**
     * A companion object lets callers reach every color through the class name. Its properties are
     * set up in the order they are written, so an entry may only refer to entries above it.
     */
    companion object {
        val transparent: ArgbColor = ArgbColor(0, 0.0f)
        val white: ArgbColor = ArgbColor(0xFFFFFF)
        val smoke: ArgbColor = ArgbColor(0xF0F0F0)
        val snow: ArgbColor = ArgbColor(0xF8F8F8)
        val mist: ArgbColor = ArgbColor(0xFAFAFA)
        /**
         * This has the same hex value as white, 0xFFFFFF, but it is a separate object, so either
         * one can be changed without touching the other.
         */
        val ivory: ArgbColor = ArgbColor(0xFFFFFF)
        val silver: ArgbColor = ArgbColor(0xCECECE)
        val ash: ArgbColor = ArgbColor(0xDDDDDD)
        val pewter: ArgbColor = ArgbColor(0xB5B5B5)
        val slate: ArgbColor = ArgbColor(0xC3C3C3)
        val steel: ArgbColor = ArgbColor(0xE4E4E4)
        val fog: ArgbColor = ArgbColor(0xD4D4D4)
        val cloud: ArgbColor = ArgbColor(0xF8F9FA)
        val frost: ArgbColor = ArgbColor(0xF5F7F7)
        val pearl: ArgbColor = ArgbColor(0xE6E8E7)
        val onyx: ArgbColor = ArgbColor(0x303030)
        val graphite: ArgbColor = ArgbColor(0x333333)
        val charcoal: ArgbColor = ArgbColor(0x151515)
        val coal: ArgbColor = ArgbColor(0x282828)
        val dove: ArgbColor = ArgbColor(0x656565)
        val stone: ArgbColor = ArgbColor(0x666666)
        val iron: ArgbColor = ArgbColor(0x3B3B3B)
        val gunmetal: ArgbColor = ArgbColor(0x404040)
        val shale: ArgbColor = ArgbColor(0x474747)
        val gravel: ArgbColor = ArgbColor(0x979797)
        /**
         * This must stay above background, which is set to this same instance while the companion
         * is being set up.
         */
        val dusk: ArgbColor = ArgbColor(0x505050)
        val cinder: ArgbColor = ArgbColor(0x545454)
        val umber: ArgbColor = ArgbColor(0x585858)
        val ink: ArgbColor = ArgbColor(0x5E5E5E)
        val sepia: ArgbColor = ArgbColor(0x5D5D5D)
        val taupe: ArgbColor = ArgbColor(0x9C9C9C)
        val oatmeal: ArgbColor = ArgbColor(0xA7A7A7)
        val sand: ArgbColor = ArgbColor(0x757575)
        val khaki: ArgbColor = ArgbColor(0x494949)
        val linen: ArgbColor = ArgbColor(0xBBBBBB)
        /**
         * This uses the same hex value as sepia (0x5D5D5D), with 0.89f added. cobalt below does
         * the same with stone's 0x666666.
         */
        val azure: ArgbColor = ArgbColor(0x5D5D5D, 0.89f)
        val cobalt: ArgbColor = ArgbColor(0x666666, 0.89f)
        val nickel: ArgbColor = ArgbColor(0x444444)
        /**
         * This has the same value as fog (0xD4D4D4). ashen below repeats pewter's 0xB5B5B5 in the
         * same way.
         */
        val platinum: ArgbColor = ArgbColor(0xD4D4D4)
        val lead: ArgbColor = ArgbColor(0xDEDEDE)
        val bronze: ArgbColor = ArgbColor(0xB8B8B8)
        val copper: ArgbColor = ArgbColor(0x6E6E6E)
        val mercury: ArgbColor = ArgbColor(0x3F3F3F)
        val zinc: ArgbColor = ArgbColor(0x999999)
        val sooty: ArgbColor = ArgbColor(0x222222)
        val tin: ArgbColor = ArgbColor(0x424242)
        val ashen: ArgbColor = ArgbColor(0xB5B5B5)
        val midnight: ArgbColor = ArgbColor(0x1C1C1C)
        val crimson: ArgbColor = ArgbColor(0xB7C7C0)
        val navy: ArgbColor = ArgbColor(0x1F1F1F)
        val aluminum: ArgbColor = ArgbColor(0x383838)
        val ebony: ArgbColor = ArgbColor(0x137A5A)
        val obsidian: ArgbColor = ArgbColor(0x137A65)
        val sienna: ArgbColor = ArgbColor(0x58F7AF)
        val rust: ArgbColor = ArgbColor(0x71F4CA)
        val olive: ArgbColor = ArgbColor(0x30C092)
        val moss: ArgbColor = ArgbColor(0x367A65)
        val forest: ArgbColor = ArgbColor(0x2EC193)
        val pine: ArgbColor = ArgbColor(0x39A884)
        val rose: ArgbColor = ArgbColor(0x9EFFE0)
        val teal: ArgbColor = ArgbColor(0x2B886B)
        val denim: ArgbColor = ArgbColor(0x43987D)
        val indigo: ArgbColor = ArgbColor(0x58D78F)
        val plum: ArgbColor = ArgbColor(0x126E51)
        /**
         * This has plum's hex value 0x126E51 with 0.5f added. storm further down repeats plum's
         * value with no second argument.
         */
        val wine: ArgbColor = ArgbColor(0x126E51, 0.5f)
        val espresso: ArgbColor = ArgbColor(0x189970)
        val cocoa: ArgbColor = ArgbColor(0x319971)
        val chestnut: ArgbColor = ArgbColor(0x4FE8AC)
        val cedar: ArgbColor = ArgbColor(0x216E51)
        val tan: ArgbColor = ArgbColor(0x58D7AF)
        val mauve: ArgbColor = ArgbColor(0x3EC193)
        val fern: ArgbColor = ArgbColor(0x27E8AB)
        val basil: ArgbColor = ArgbColor(0x168361)
        val storm: ArgbColor = ArgbColor(0x126E51)
        /**
         * A hex literal with only four digits leaves the top byte zero, so 0x7A56 is the same as
         * 0x007A56. deep holds the identical value.
         */
        val abyss: ArgbColor = ArgbColor(0x7A56)
        val deep: ArgbColor = ArgbColor(0x7A56)
        val verdant: ArgbColor = ArgbColor(0x5BD7AF)
        val sea: ArgbColor = ArgbColor(0x25765C)
        val tide: ArgbColor = ArgbColor(0x5CFFCB)
        val dune: ArgbColor = ArgbColor(0x54E8B9)
        val bark: ArgbColor = ArgbColor(0x3D9E80)
        val coffee: ArgbColor = ArgbColor(0x5FE8BD)
        val mahogany: ArgbColor = ArgbColor(0x26FFBE)
        val pitch: ArgbColor = ArgbColor(0x1FD59C)
        /**
         * As with abyss, the short literal 0xDEA9 is read as 0x00DEA9.
         */
        val night: ArgbColor = ArgbColor(0xDEA9)
        val lilac: ArgbColor = ArgbColor(0x28FFBB)
        val grape: ArgbColor = ArgbColor(0x8A2A14)
        val violet: ArgbColor = ArgbColor(0x8A2914)
        val lavender: ArgbColor = ArgbColor(0xDF4525)
        val peach: ArgbColor = ArgbColor(0xA63838)
        val butter: ArgbColor = ArgbColor(0xFFDF1B)
        /**
         * Only the hex value 0 is passed here, with no float. This differs from transparent, which
         * passes 0 with 0.0f, and from faintShadow, which passes 0 with 0.1f.
         */
        val clear: ArgbColor = ArgbColor(0x000000)
        val faintShadow: ArgbColor = ArgbColor(0, 0.1f)
        /**
         * darkScrim is built with exactly the same arguments, 0 and 0.6f, but as its own object,
         * so the two can be set apart later by changing just one line.
         */
        val scrim: ArgbColor = ArgbColor(0, 0.6f)
        val darkScrim: ArgbColor = ArgbColor(0, 0.6f)
        /**
         * The fill of panel and tab backgrounds, the same instance as dusk, which most panels
         * fill with.
         */
        val background: ArgbColor = dusk
    }
}
