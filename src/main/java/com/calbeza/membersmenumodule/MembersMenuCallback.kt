/*
 * Declares two action callbacks, a primary one and a secondary one, for the members menu.
 */
package com.calbeza.membersmenumodule

interface MembersMenuCallback {
    fun onPrimaryAction()
    fun onSecondaryAction()
}
