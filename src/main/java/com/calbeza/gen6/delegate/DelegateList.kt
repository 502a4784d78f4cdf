/*
 * Keeps an ordered list of delegates, with no duplicates, that is created on first use. Adding a
 * delegate equal to one already held is reported and ignored.
 */
package com.calbeza.gen6.delegate

import com.calbeza.gen6.reporting.ErrorReporter

class DelegateList<T> : Delegates<T> {

    private val delegateList by lazy { arrayListOf<T>() }

    override val delegates: ArrayList<T> get() = delegateList

    override fun removeDelegate(delegate: T) {
        val iterator = delegates.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            // Matching uses equals(). The loop stops at the first match; addDelegate never adds an
            // equal entry, so at most one was added that way.
            if (next == delegate) {
                iterator.remove()
                break
            }
        }
    }

    override fun addDelegate(delegate: T) {
        if (delegates.contains(delegate)) {
            // Track this potential mistake
            ErrorReporter.trace("Duplicate delegate added", (delegate as Any).javaClass.name)
            return
        }
        delegates.add(delegate)
    }
}
