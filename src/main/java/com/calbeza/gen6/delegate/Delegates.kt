/*
 * Contract for holders of a mutable list of delegates of type T.
 */
package com.calbeza.gen6.delegate

interface Delegates<T> {
    val delegates: ArrayList<T>
    fun addDelegate(delegate: T)
    fun removeDelegate(delegate: T)
}
