/*
 * Completion callback that detaches the dim view, then runs the wrapped action.
 */
package com.calbeza.cardstack

private class DismissCompletionAction(
    private val dim: CardStack.DimView,
    private val action: () -> Unit
) : () -> Unit {
    override fun invoke() {
        dim.detach()
        action()
    }
}
