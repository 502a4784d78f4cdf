/*
 * Callback that receives the new id each time an id is selected.
 */
package com.calbeza.atozmenumodule

interface SelectionDelegate {
    fun onIdChanged(id: String)
}
