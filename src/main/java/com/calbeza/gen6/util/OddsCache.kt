/*
 * Process-wide maps that memoize odds strings by their input, shared by the odds formatter.
 */
package com.calbeza.gen6.util

val formattedCache = mutableMapOf<String, String>()
val fractionCache = mutableMapOf<Double, String>()
val americanCache = mutableMapOf<String, String>()
