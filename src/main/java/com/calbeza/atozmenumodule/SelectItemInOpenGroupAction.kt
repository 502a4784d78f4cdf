package com.calbeza.atozmenumodule

import kotlin.jvm.internal.Lambda

/**
 * Preselects the first all-sports menu item matching [item], and in every group of that menu the first
 * matching item, opening the group before it.
 */
class SelectItemInOpenGroupAction(private val menu: AtoZMenuView2, private val item: ClassificationItem) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // Top-level pass: only the first direct child with a matching id is preselected.
        for (child in menu.allSportsMenu.children) {
            val classificationItem = child as? ClassificationItem
            if (classificationItem != null && classificationItem.classificationId == item.classificationId) {
                classificationItem.preselect = true
                classificationItem.active = false
                classificationItem.toggleSelection()
                break
            }
        }
        // Second pass, one level down: the container of each AtoZMenu child is searched. The break
        // ends only that group's search, so each group can yield one match.
        menu.allSportsMenu.children.forEach { child ->
            (child as? AtoZMenu)?.let { baseView ->
                for (itemView in baseView.container.children) {
                    val classificationItem = itemView as? ClassificationItem
                    if (classificationItem != null && classificationItem.classificationId == item.classificationId) {
                        // The duration is set before open changes, so anything started by opening
                        // uses 0.01f.
                        baseView.animationDuration = 0.01f
                        baseView.open = true
                        // The container is notified after the group opens and before the item
                        // inside it is toggled.
                        baseView.container.notifyPather()
                        // Same flag order as the top-level pass: preselect is set and active is
                        // cleared before toggleSelection.
                        classificationItem.preselect = true
                        classificationItem.active = false
                        classificationItem.toggleSelection()
                        break
                    }
                }
            }
        }
        // Here the scrollable content's postLayout is cleared, not the all-sports menu's own.
        menu.scrollableContent.postLayout = null
    }
}
