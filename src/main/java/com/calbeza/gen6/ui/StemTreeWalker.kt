package com.calbeza.gen6.ui

import android.view.ViewGroup
import androidx.core.view.children

// Walks the children from last to first, detaching stems of stem-aware views and descending into other view groups
internal fun detachStemsRecursively(nonObserver: ViewGroup) {
    val children = nonObserver.children
    for (i in children.count() - 1 downTo 0) {
        // Stem-aware children walk their own subtree through recursiveDetachStem; only other view
        // groups are descended here.
        val view = children.elementAt(i)
        (view as? StemAware)?.recursiveDetachStem() ?:
        (view as? ViewGroup)?.let { detachStemsRecursively(it) }
    }
}
