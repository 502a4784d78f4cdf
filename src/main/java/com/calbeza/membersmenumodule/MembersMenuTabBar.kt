/*
 * Builds a tab bar from stems, where each child stem's syCode picks a TopicView class from
 * MembersMenuItemRegistry, constructed with this bar as its delegate. Selecting a tab, first in
 * createChildren and later when a tab reports a state change, looks up its stem, refreshes the old
 * tab, clears the new one and passes the stem to the TabSelectionListener. A separator outside the
 * layout is moved under the selected tab after each layout pass. The bar is never narrower than
 * App.usableWidth.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.AnimationGroup
import com.calbeza.gen6.ui.CircEasings
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemContainer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.afterLayout
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.ui.tween
import com.calbeza.sportsbook.App
import kotlin.reflect.full.primaryConstructor
import app.theme.ThemeColors

internal class MembersMenuTabBar(context: Context, var delegate: TabSelectionListener) : StemContainer(context), MembersMenuListener3 {

    companion object styles {
        val regularStyle: TextStyle by lazy { TextStyle(Typeface.DEFAULT, 13f, ThemeColors.stone, Gravity.Center) }
        val boldStyle: TextStyle by lazy { TextStyle(Typeface.DEFAULT_BOLD, 13f, ThemeColors.charcoal, Gravity.Center) }
    }

    /**
     * Underline for the selected tab. It is excluded from layout and positioned by hand.
     */
    private val separator = SeparatorView(context)
    private var selectedTab : TopicView? = null
    var menuHeaderShowing = false
    var superviewWidth = 0f

    override fun createChildren() {
        height = 50f
        super.createChildren()
        separator.height = 2f
        alignOps.align(this, separator)
        separator.includeInLayout = false
        if (separator.parent != null) {
            separator.detach()
        }
        appendChild(separator)

        // The underline animates to the selected tab on the first layout pass and is moved directly afterwards
        var animation : AnimationGroup? = null
        layout = afterLayout(horizontalLayout()) {
            var x = 0f
            var width = 0f
            selectedTab?.let {
                val view = it as ValidatedLayout
                // The underline is inset by the tab's padding on both sides. A tab at x 100 with
                // width 80 and padding 10 gives x 110 and width 60.
                x = view.x + it.padding
                width = view.width - 2 * it.padding
            }
            if (animation == null) {
                animation = AnimationGroup(
                    CircEasings.circInOut, 0.2f,
                    animations = *arrayOf(
                        tween({separator.x = it}, {separator.x}, {x}),
                        tween({separator.width = it}, {separator.width}, {width})
                    )
                )
            }
            else {
                // Later passes set the position directly, because the first tween's target lambdas
                // read the x and width of the first pass.
                separator.x = x
                separator.width = width
                animation = AnimationGroup()
            }
        }
        if (children.isNotEmpty()) {
            // With no children nothing is selected. A single child is selected even when the
            // header is showing.
            val tab = if (menuHeaderShowing && children.size > 1) children[1] else children[0]
            setSelected(tab as? TopicView)
        }
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.pearl)

        val border = ScaledRectF(0f, rect.height() - 2f, rect.width(), 2f)
        graphics.fillRect(border, ThemeColors.fog)
    }

    override fun createChildInstance(stem: Stem): ValidatedLayout? {
        // Returns null and traces when syCode is missing, has no registered class or the class has
        // no primary constructor. Each created tab takes this bar's height.
        val syCode = stem.data.getString(HashedValue.syCode)
        syCode?.let { sy ->
            MembersMenuItemRegistry.registry[sy]?.primaryConstructor?.call(context)?.let { tab ->
                tab.topicId = stem.data.getString(HashedValue.topicId).toString()
                tab.delegate = this
                (tab as? ValidatedLayout)?.height = height
                return tab as ValidatedLayout
            }
        }

        ErrorReporter.trace("Tab bar item not found for SY Code: ${stem.data.getString(HashedValue.syCode) ?: ""}")
        return null
    }

    private fun setSelected(value: TopicView?) {
        val id = value?.topicId ?: return
        val stem = DataRegistry.stemStore.getStem(id) ?: return
        val current = selectedTab
        // Reselecting the tab whose stem is already current does nothing, so the delegate is not
        // told twice. Only TopicTextView and OffersTopicView2 tabs expose a stem here.
        if (((current as? TopicTextView) ?: (current as? OffersTopicView2))?.stem == stem) return
        selectedTab?.refresh()
        selectedTab = value
        value?.clear3()
        delegate.onTabSelected(stem)
    }

    override fun onLayoutRequested() {
        super.onLayoutRequested()
        width = run {
            val width = children.fold(0f) { total, child -> total + child.width }
            // The bar is never narrower than App.usableWidth. For example, children totalling 300
            // with usableWidth 400 give a width of 400.
            App.usableWidth.takeIf { it > width } ?: width
        }
    }

    override fun onStemChanged(stem: Stem) {
        // This only takes effect on the next createChildren, which reads it to choose the first
        // selected tab.
        menuHeaderShowing = true
    }

    override fun onStateChanged(item: TopicView) {
        setSelected(item)
        (item as ValidatedLayout).notifyPather()
    }

}
