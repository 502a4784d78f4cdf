/*
 * Pairs each keyboard kind with the integer code held in value.
 */
package com.calbeza.gen6.ui

enum class KeyboardType(val value: Int) {
    Text(1),
    Phone(3),
    Pin(18),
    Password(129),
    VisiblePassword(145),
    Email(33)
}
