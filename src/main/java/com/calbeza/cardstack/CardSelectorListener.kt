/*
 * Left and right tap callbacks that default to no-ops, so implementers override only what they
 * need.
 */
package com.calbeza.cardstack

interface CardSelectorListener {
    fun onLeftCardTapped() {}
    fun onRightCardTapped() {}
}
