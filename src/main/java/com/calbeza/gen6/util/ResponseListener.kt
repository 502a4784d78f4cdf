/*
 * Single-method callback that hands a CountdownTimer to the implementer.
 */
package com.calbeza.gen6.util

interface ResponseListener {
    fun onResponse(timer: CountdownTimer)
}
