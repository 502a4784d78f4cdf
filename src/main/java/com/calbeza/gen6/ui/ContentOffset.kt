/*
 * Holds a mutable x and y pair whose open properties subclasses may override.
 */
package com.calbeza.gen6.ui

open class ContentOffset(open var x: Float, open var y: Float)
