/*
 * Declares one callback that implementers receive when a tap has completed.
 */
package com.calbeza.membersmenumodule

interface TapCompletionListener {
    fun onTapCompleted()
}
