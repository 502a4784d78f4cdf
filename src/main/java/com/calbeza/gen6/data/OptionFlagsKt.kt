/*
 * Checks that every bit set in other is also set here, so raw 0b110 hasFlag 0b010 is true and any
 * argument with raw value 0 is always true.
 */
package com.calbeza.gen6.data

infix fun SubscribeFlags.hasFlag(other: SubscribeFlags) : Boolean {
    return (this.rawValue and other.rawValue) == other.rawValue
}
