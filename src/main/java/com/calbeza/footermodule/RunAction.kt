/*
 * Wraps an action in a new lambda that just invokes it.
 */
package com.calbeza.footermodule

internal fun RunAction(action: () -> Unit): () -> Unit = {
    action()
}
