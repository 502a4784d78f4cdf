/*
 * Pairs each alignment with an integer flag value for Int-based APIs.
 */
package com.calbeza.gen6.ui

enum class Gravity(val value: Int) {
    Top(48),
    Bottom(80),
    Left(19),
    Right(21),
    Center(17),
    Natural(3)
}
