package com.calbeza.gen6.ui

import android.view.ViewGroup

// Walks the children from last to first, detaching stems of stem-aware views and descending into other view groups
internal fun detachStemsRecursively(nonObserver: ViewGroup) {
    for (i in nonObserver.childCount - 1 downTo 0) {
        // Stem-aware children walk their own subtree through onDetachStem; only other view
        // groups are descended here.
        val view = nonObserver.getChildAt(i)
        (view as? StemAware)?.onDetachStem() ?:
        (view as? ViewGroup)?.let { detachStemsRecursively(it) }
    }
}
