/*
 * Maps each input kind to a fixed integer returned by getInputType.
 */
package com.calbeza.gen6.ui

enum class InputType(private val inputType: Int) {
    Text(1),
    Number(2),
    NumberDecimal(8194),
    PhonePad(3);

    fun getInputType(): Int {
        return inputType
    }
}
