/*
 * Declares two callbacks, one for select and one for dismiss.
 */
package com.calbeza.membersmenumodule

interface ItemActionListener {

    fun onSelect()
    fun onDismiss()
}
