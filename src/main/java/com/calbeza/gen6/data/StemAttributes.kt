package com.calbeza.gen6.data

/*
 * Attribute readers called on other receivers than HashedValue. The readers called as
 * HashedValue.titleOf(stem.data) are in HashedValue's companion.
 */

/**
 * The race name shown for a stem, called as DataRegistry.displayNameOf(stem.data).
 */
fun DataRegistry.Companion.displayNameOf(data: AttributeSet): String? = data.getString(HashedValue.raceNameKey)

/**
 * Readers of the site search example stems.
 */
object DataAttributes {
    // The example text of a search example stem.
    fun stringValue(data: AttributeSet): String? = data.getString(HashedValue.text)
}
