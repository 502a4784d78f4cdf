/*
 * Holds three nullable, mutable strings for the left, current and right positions.
 */
package com.calbeza.cardstack

data class SwipeTopics(var left : String?, var current: String?, var right : String?)
