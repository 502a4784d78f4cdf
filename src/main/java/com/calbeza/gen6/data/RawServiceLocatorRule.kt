/*
 * Five non-null String fields, all of which must be given at construction.
 */
package com.calbeza.gen6.data

@Marker
data class RawServiceLocatorRule(
    val E: String,
    val P: String,
    val T: String,
    val M: String,
    val O: String
)
