/*
 * Builds a vertical list of switcher items from a stem's visible children and forwards item
 * selections and removals to its delegate. For each child, populateItems makes a registered
 * message-type item, an overview item for derived children, or a button or image title item sized
 * by one shared text scale factor. Stems added later go in at their given position but stay hidden
 * until open becomes true, and selection is enabled only while open.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.sportsbook.App
import kotlin.math.max
import kotlin.math.min
import kotlin.reflect.full.primaryConstructor

open class SwitcherPanel(context: Context) : LayoutContainer(context), StemAware, ItemSelectionListener {
    internal var leagueBased = false
    override var stem: Stem? = null
        set(value) {
            // Reassigning the same stem returns early, so the panel is not registered with it
            // again.
            if (value == field) return
            field?.removeDelegate(this)
            value?.let {
                value.addDelegate(this)
            }
            field = value
        }

    open var open = false
        set(value) {
            // The value is stored first, and only a change to true reveals deferred items and
            // calls notifyPather; closing hides nothing.
            val hasChanged = value != field
            field = value
            if(!hasChanged) return
            if(value) {
                if(deferredItems.size > 0) {
                    deferredItems.forEach { item ->
                        item.includeInLayout = true
                        item.visible = true
                    }
                }
                notifyPather()
            }
        }
    var titles = arrayListOf<String>()
    /**
     * Items added while closed, kept hidden and out of layout until the panel opens.
     */
    private var deferredItems = arrayListOf<BaseLateralSwitcher>()
    var lineColor: ArgbColor = ThemeColors.forest
    var activeId = ""
    /**
     * Counts overview items, each inserted at index count, so they sit at the front in arrival
     * order with the divider after them.
     */
    var count = 0
    /**
     * 0 means not yet computed; the first plain child computes it and every later button reuses
     * it.
     */
    var scaleFactor = 0f
    var delegate: SwitcherListener2? = null


    override fun createChildren() {
        percentWidth = WidthFraction.Full.value
        layout = verticalLayout(spacing = 10f, bottom = 30f)

        stem?.let {
            populateItems(it)
        }
    }

    fun populateItems(stem: Stem) {
        stem.visibleChildren.forEach { childStem ->
            if(childStem.data[HashedValue.hiddenKey] == "1" || HashedValue.readTitle(childStem.data) == null) return@forEach
            titles.add(HashedValue.readTitle(childStem.data) ?: "")

            // Both the type and the OV check read the parent stem, not the child, so the branch
            // choice is the same for every child.
            val typeKey = stem.data[HashedValue.typeKey] ?: ""
            val stemClass = (HashedValue.k(stem.data) ?: "").startsWith("OV")
            if(stemClass && MessageTypes.types[typeKey] != null) {
                val item = MessageTypes.types[typeKey]?.primaryConstructor?.call(context)
                if (item == null) return@forEach
                item.stem = childStem
                item.delegate = this
                appendChild(item)
                if(item.id != activeId) item.setExpanded(true)
                layout = verticalLayout(spacing = 10f, top = 20f, bottom = 40f)
                return@forEach
            }

            val overviewStem = if (childStem.data[HashedValue.derivedKey] == "1") {
                LateralSwitcher.deriveOverviewStem(childStem)
            } else null

            if (overviewStem != null) {
                // The class key comes from the stem three levels up, and a missing ancestor gives
                // empty text.
                val eventClass = stem.parent?.parent?.parent?.data?.let { HashedValue.b(it) } ?: ""
                addOverviewItem(stem, overviewStem, eventClass)
                count++
                layout = verticalLayout(spacing = 10f, top = 20f, bottom = 40f)
                return@forEach
            }
            // titles already holds this child's title here, so the average covers titles seen so
            // far and the list is not empty.
            if (scaleFactor == 0f) scaleFactor = getTextScaleFactor()
            val button = SwitcherButton(context)
            var switcherItem: StemDataListener = button
            var itemView: ValidatedLayout = button
            val imageName = HashedValue.b(childStem.data)
            val typeName = HashedValue.k(stem.data) ?: ""
            // An I^16 key on the parent switches to an image title item, but only when the child
            // has an image name.
            if (typeName.startsWith("I^16") && imageName != null) {
                val imageItem = StemTitleItem(context)
                switcherItem = imageItem
                itemView = imageItem
                imageItem.imageName = imageName
                imageItem.preselected = false
            }

            switcherItem.stem = childStem
            switcherItem.lineColor = lineColor
            switcherItem.enforcedScaleFactor = scaleFactor

            switcherItem.delegate = this
            appendChild(itemView)
            if (scaleFactor != 1f) layout = verticalLayout(spacing = 10f, top = 20f, bottom = 40f)
        }

        if(count > 0) {
            insertChild(DividerView(context), count)
        }
    }

    open fun addOverviewItem(stem: Stem, overviewStem: Stem, classification: String) {
        // An unregistered classification adds nothing.
        val item = MessageTypes.types[classification]?.primaryConstructor?.call(context)
        if (item == null) return
        item.stem = overviewStem
        item.delegate = this
        insertChild(item, count)
        if(item.id != activeId) item.setExpanded(true)
    }

    override fun onStemAdded(stem: Stem, insertStem: Stem) {
        val item = createItem(insertStem) ?: return
        if(!open) {
            deferredItems.add(item)
            item.includeInLayout = false
            item.visible = false
        }
        item.stem = insertStem
        // A position that is not integer text, or no position, puts the item last.
        insertStem.data[HashedValue.positionKey]?.toIntOrNull()?.let { pos -> insertChild(item, pos) } ?: appendChild(item)
    }



    private fun createItem(stem: Stem): BaseLateralSwitcher? {
        // The type comes from the added stem's parent, and no parent or an unregistered type
        // yields null, so onStemAdded adds nothing.
        val key = stem.parent?.data?.let { HashedValue.b(it) } ?: ""
        val item = MessageTypes.types[key]?.primaryConstructor?.call(context)
        if(item == null) return null

        item.setExpanded(true)
        item.stem = stem
        item.delegate = this
        return item
    }

    open fun hasMultipleStems(stem: Stem) = stem.visibleChildren.size > 1


    open fun getParentKey(stem: Stem): String {
        return stem.parent?.data?.let { HashedValue.readTitle(it) } ?: ""
    }

    final override fun isSelectionEnabled() = open

    final override fun onItemSelected(item: LateralSwitcherItem, stem: Stem) {
        delegate?.onItemSelected2(item, stem)
    }

    final override fun onItemRemoved(item: LateralSwitcherItem) {
        delegate?.onItemRemoved(item)
    }

    final override fun onSelectionCleared() {
    }

    fun getTextScaleFactor(): Float {
        val totalTitles = titles.sumOf { it.length }
        // Integer division: title lengths 7 and 8 give an average of 7. An average of 0 makes
        // height infinite for a positive width, which the clamp turns into 1.
        val avgTitleCount = totalTitles / titles.size

        val baseLabelHeight = 22f
        var height = 0f
        // If this block has not run by the return, height is still 0 and the result is the 0.727
        // floor.
        App.addObserver(this) {
            height = it.usableWidth * .065f / avgTitleCount * baseLabelHeight
        }

        // The result is the usable width times 0.065 divided by the average title length, clamped
        // to [16/22, 1]. A label never drops below 16 of its 22 base units. Example: usable width
        // 100, average 10 gives 0.65, which is raised to 0.727.
        return max(0.72727275f, min(height / baseLabelHeight, 1f))
    }

    final override fun onStemRefresh() {
        // Removes the observer that getTextScaleFactor registered before running the base refresh.
        App.removeObserver(this)
        super.onStemRefresh()
    }
}
