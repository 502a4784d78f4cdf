/*
 * Callback contract for a view's primary and secondary actions; implementers supply both handlers.
 */
package com.calbeza.membersmenumodule

interface ActionHandler{

    fun onPrimaryAction()
    fun onSecondaryAction()
}
