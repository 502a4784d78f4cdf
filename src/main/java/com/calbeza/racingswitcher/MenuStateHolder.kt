/*
 * Exposes a read-write menuOpen flag for whatever tracks the menu's state.
 */
package com.calbeza.racingswitcher

interface MenuStateHolder {

    var menuOpen: Boolean

}
