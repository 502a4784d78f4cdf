/*
 * Runs a two-pass selection on an AtoZMenuView2: popular children are matched by classification id
 * and toggled, then all-sports children are matched by stem attribute value instead.
 */
package com.calbeza.atozmenumodule

import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import kotlin.jvm.internal.Lambda

/**
 * Preselects the first popular menu item matching [item], then resets and marks as pending every
 * all-sports item whose stem value matches the one of [stem].
 */
class SelectPreselectedItemAction(private val menu: AtoZMenuView2, private val item: ClassificationItem, private val stem: Stem) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        for (child in menu.popularMenu.children) {
            val classificationItem = child as? ClassificationItem
            if (classificationItem != null && classificationItem.classificationId == item.classificationId) {
                classificationItem.preselect = true
                classificationItem.active = false
                classificationItem.toggleSelection()
                // The break stops after the first id match, so any later duplicates stay
                // untouched.
                break
            }
        }
        menu.allSportsMenu.children.forEach { child ->
            (child as? ClassificationItem)?.let { classificationItem ->

                val classificationName = classificationItem.stem?.data?.getString(HashedValue.attributeKey())
                // A child without a stem yields null, which equals this value only if it is null
                // too.
                val stemName = stem.data.getString(HashedValue.attributeKey())

                if (classificationName == stemName) {
                    classificationItem.resetTextFormat()
                    // No break here, so among several matches the last one scanned stays pending.
                    menu.pendingItem = classificationItem

                }
            }
        }
        menu.popularMenu.postLayout = null
    }
}
