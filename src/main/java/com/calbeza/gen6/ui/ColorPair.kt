/*
 * Holds a light and a dark TextStyle, each replaceable after construction.
 */
package com.calbeza.gen6.ui

class ColorPair(light: TextStyle, dark: TextStyle) {
    var light = light
        get() = field
        set(value) {field = value}

    var dark = dark
        get() = field
        set(value) {field = value}
}
