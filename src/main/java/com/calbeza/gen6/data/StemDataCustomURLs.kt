/*
 * Three optional fields, two Strings and an Int, each defaulting to null.
 */
package com.calbeza.gen6.data

@Marker
internal data class StemDataCustomURLs(
    val PD: String? = null,
    val FL: Int? = null,
    val UR: String? = null
)
