/*
 * Function object that forwards each given alpha value to the dim view.
 */
package com.calbeza.cardstack

private class AlphaSetter(private val dim: CardStack.DimView) : (Float) -> Unit {
    override fun invoke(value: Float){
        dim.setAlpha(value)
    }
}
