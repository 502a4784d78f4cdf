/*
 * Pairs an observer callback with an optional transform applied before each call.
 */
package com.calbeza.gen6.util

data class SessionPreferencesObserver(val observer:(key:String, value:String) -> Unit, val transform:((value:String) -> String)?)
