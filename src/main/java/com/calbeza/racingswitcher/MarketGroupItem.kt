/*
 * A vertical container view that shows a bold title above one child view per stem. Each child's
 * class is found by looking up a code from the stem's data in viewRegistry and is built by
 * reflection with this context. Built children are MeetingHost instances that get this item as
 * their delegate, so their taps and meeting selections can reach it and be passed on to the outer
 * TabDelegate. The title text is filled in from the stem's data in onCreateChildren.
 */
package com.calbeza.racingswitcher

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.StemContainer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout
import kotlin.reflect.full.primaryConstructor
import app.theme.ThemeColors

class MarketGroupItem(context: Context) : StemContainer(context), MeetingListener {

    private val titleLabel = LabelView(context)

    var delegate: TabDelegate? = null

    override fun createChildren() {
        layout = verticalLayout(spacing = 5f, top = 10f, horizontalMargin = 10f)
        percentWidth = WidthFraction.Full.value
        titleLabel.apply {
            height = 45f
            paddingLeft = 10f
            textFormat = headerStyle
            autoSizeToTextWidth = true
            detach()
        }
        // The title is appended before super.createChildren() runs, so it comes ahead of anything
        // super adds to the layout.
        appendChild(titleLabel)
        super.createChildren()
    }

    /**
     * Returning null skips the stem: an exclude flag of "1", a missing code or a code absent from
     * viewRegistry all end with no child. For example, code "rc" builds a RaceSwitcherView2 at
     * full width.
     */
    override fun createChildInstance(stem: Stem): ValidatedLayout? {
        if (stem.data.getString(HashedValue.excludeKey) == "1") {
            return null
        }
        val code = HashedValue.f(stem.data)
        if (code != null) {
            (viewRegistry[code]?.primaryConstructor?.call(context) as MeetingHost?)?.let {
                // Making this item the child's delegate lets the child report back through this
                // item's MeetingListener methods.
                it.delegate = this
                it.percentWidth = WidthFraction.Full.value
                return it as ValidatedLayout
            }
        }
        // Reached when the stem has no code or viewRegistry has no class for it.
        ErrorReporter.trace("MarketGroup not found for SY Code on node: ")
        return null
    }


    override fun onCreateChildren() {
        // Title stays empty when there is no stem.
        titleLabel.text = stem?.data?.let { HashedValue.titleOf(it) } ?: ""
    }

    /**
     * Both listener callbacks do nothing while delegate is null.
     */
    override fun onItemTapped(item: SwitchItem) {
        delegate?.addItem(item)
    }

    override fun onMeetingSelected(pageData: String) {
        delegate?.setPageData2(pageData)
    }

    companion object {
        /**
         * Created on first use and shared by every instance.
         */
        val headerStyle by lazy {
            TextStyle(Typeface.DEFAULT_BOLD, 13f, ThemeColors.rose, Gravity.Left)
        }
    }

}
