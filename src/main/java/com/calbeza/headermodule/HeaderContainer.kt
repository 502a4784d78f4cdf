/*
 * Builds the app header from stems delivered on the header topic: refresh subscribes, each update
 * creates views for the root stem's visible children and their children by module type code, and
 * layout places them right to left. Height changes are passed to registered Resizable delegates as
 * the height below the top inset. When the sports configuration is disabled, refresh detaches and
 * hides instead of subscribing.
 */
package com.calbeza.headermodule

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.SportsConfiguration
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.delegate.DelegateList
import com.calbeza.gen6.delegate.Delegates
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.LayoutItem
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.y
import com.calbeza.mainmodule.tabs.Resizable
import com.calbeza.sportsbook.App
import kotlin.math.floor
import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor

class HeaderContainer(context: Context) : LayoutContainer(context), StemAware, Delegates<Resizable> {

    /**
     * Set to true only by the height setter after a real change, and never reset to false.
     */
    var ready = false
        private set

    /**
     * Moves this container's delegate registration from the old stem to the new one; assigning the
     * same stem returns early.
     */
    override var stem: Stem? = null
        set(value) {
            if (field == value) return
            field?.removeDelegate(this)
            field = value
            value?.addDelegate(this)
        }

    private val delegateList: DelegateList<Resizable> = DelegateList()

    /**
     * Maps the module type code read from each stem to the view class built for it.
     */
    private val moduleTypes = mapOf<String, KClass<out ValidatedLayout>>(
        "1" to SessionTimeHeaderView::class,
        "2" to StemLayoutView::class,
        "3" to StemImageView::class,
        "4" to MaxWidthContainerView::class,
        "5" to HeaderLinkView::class,
        "6" to HeaderBackground::class,
        "7" to HeaderStemView::class,
        "8" to HeaderInfoButton::class,
        "9" to FooterClockView::class
    )

    /**
     * The subscription handler passes its value here as the key for the root stem lookup.
     */
    private fun buildModules(topic: String) {
        val rootStem = DataRegistry.stemStore.getStem(topic)
        if (rootStem == null || rootStem.visibleChildren.size == 0) return hideHeader()

        clearChildren()
        visible = true
        // With the inset subtracted by the height setter, delegates receive 44 here.
        height = (App.topInset + 44f)
        for (child in rootStem.visibleChildren) {
            // Views are created through the primary constructor with this context; a child with a
            // missing or unmapped code is skipped together with all its sub-stems.
            val parent = moduleTypes[child.data.getString(HashedValue.moduleTypeKey())]
                ?.primaryConstructor?.call(context) ?: continue
            (parent as? StemAware)?.stem = child
            appendChild(parent)

            // Only two levels are built: sub-stems become children of their parent view, and their
            // own children are not visited.
            for (sub in child.visibleChildren) {
                val view = moduleTypes[sub.data.getString(HashedValue.moduleTypeKey())]
                    ?.primaryConstructor?.call(context) ?: continue
                (view as? StemAware)?.stem = sub
                parent.appendChild(view)
            }
        }

        notifyPather()
        // Flags layout and graphics as dirty so onLayoutRequested places the new children.
        markLayoutDirty()
        invalidateGraphics()
    }

    /**
     * When the configuration is disabled, detach runs its child loop, so every child is detached
     * and released from its stem before the header hides.
     */
    fun refresh() {
        if (!SportsConfiguration.isEnabled())
        {
            detach()
            clearChildren()
            hideHeader()
            return
        }
        DataRegistry.dispatcher.subscribe(
            topic = "#HE#",
            endpoint = "/appheaderapi/getandroiddata",
            handler = { buildModules(it) }
        )
    }

    /**
     * Returns a new view matching this header's size and background colour, kept out of layout,
     * whose tap handler does nothing.
     */
    fun getRegulatoryScreenshotBackground(): ValidatedLayout {
        return ValidatedLayout(context).apply {
            width = this@HeaderContainer.width
            height = this@HeaderContainer.height
            includeInLayout = false
            tapHandler = { }
            setBackgroundColor(HeaderBackground.color.argb)
        }
    }


    override fun detach() {
        if(!SportsConfiguration.isEnabled()) {
            // Children are detached and released from their stems only when the sports
            // configuration is disabled.
            for (i in childList.toList()) {
                (i as? ValidatedLayout)?.detach()
                (i as? StemAware)?.onDetachStem()
            }
        }

        // The stem is released in both cases.
        stem?.removeDelegate(this)
        stem = null
    }

    override fun onLayoutRequested() {
        val size = children.size
        // With no children, the superclass layout is skipped too.
        if (size == 0) {
            return
        }
        // Only children from index 1 up are positioned below; child 0 is not moved here.
        super.onLayoutRequested()

        var currentWidth: Float = width
        // The last spacing found is kept for following children without their own
        var offset = 10f

        // Children from the last down to index 2 are placed right to left, each left of the
        // previous. With width 400, child width 50 and offset 10, x is 340, and the next child is
        // placed from 340.
        for (i in size - 1 downTo 2) {
            val child = children[i]
            // Children that are not both StemAware and ValidatedLayout keep their place and do not
            // change currentWidth.
            if (child is StemAware && child is ValidatedLayout) {
                // The last visible sub-stem decides the offset, falling back to 10 when it has no
                // spacing; a non-numeric spacing string makes toFloat throw.
                child.stem?.visibleChildren?.forEach { sub ->
                    offset = (HashedValue.spacing(sub.data) ?: "10").toFloat()
                }

                positionBelow(child, App.topInset)
                val layoutX = currentWidth - child.width - offset
                child.x = layoutX
                currentWidth = child.x
            }
        }

        ((if (size > 1) children[1] else null) as? ValidatedLayout)?.let {

            // Child 1 spans from x 10 to 10 short of the leftmost placed child; with currentWidth
            // 340 its width becomes 330.
            positionBelow(it, App.topInset)

            // A SessionTimeHeaderView keeps its own width and is only moved.
            if (it !is SessionTimeHeaderView) {
                it.width = (currentWidth - 10f)
            }

            it.x = 10f
        }
    }

    // Centres the child vertically in this item, below the given top inset
    private fun LayoutItem.positionBelow(child: LayoutItem, parentY: Float) {
        // With inset 24, height 68 and child height 24, y is floor(12 + 22) = 34.
        child.y = floor(parentY / 2 + (this.height / 2 - child.height / 2))
    }

    /**
     * Collapsing through the height setter passes 0 to delegates.
     */
    private fun hideHeader() {
        height = 0f
        visible = false
        notifyPather()
    }

    /**
     * Starts full width, hidden and zero height; buildModules later shows it and sets its height.
     */
    override fun createChildren() {
        this.percentWidth = WidthFraction.Full.value
        this.height = 0f
        includeInLayout = false
        visible = false
        clipsToBounds = false
        markTransparent()
    }

    override val delegates: ArrayList<Resizable>
        get() = delegateList.delegates

    override var height: Float
        get() = super.height
        set(value) {
            if (super.height == value)
                return
            super.height = value
            // Delegates get the height below the inset, floored at 0: with inset 24, height 68
            // gives 44 and height 10 gives 0.
            val offset = if (value < App.topInset) 0f else value - App.topInset
            delegates.forEach {
                it.onResize(offset)
            }
            // Reached only when the height actually changed, including a collapse to 0.
            ready = true
        }

    override fun addDelegate(delegate: Resizable) {
        delegateList.addDelegate(delegate)
    }

    override fun removeDelegate(delegate: Resizable) {
        delegateList.removeDelegate(delegate)
    }
}
