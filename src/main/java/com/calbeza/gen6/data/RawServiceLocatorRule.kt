package com.calbeza.gen6.data

/**
 * All five fields are non-nullable strings with no defaults.
 */
@JsonModel
data class RawServiceLocatorRule(
    val e: String,
    val p: String,
    val t: String,
    val m: String,
    val o: String
)
