/*
 * Shows a horizontal row with a module-driven label, which gets ": " appended, followed by the
 * server time and the user's time-zone name. createChildren builds the row, records the current
 * minute and registers this view as a delegate of both the user and util registries.
 * onSelectionCancelled compares the server-time minute with lastMinute, while email and level
 * changes always set dateChanged. Either path calls markNeedsCreate, and onCreateChildren then
 * rebuilds the date text only when that flag is set. onStemRefresh drops both registrations.
 */
package com.calbeza.headermodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.User
import com.calbeza.gen6.data.UserChangeListener
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAttributeView
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.util.DateFormats
import com.calbeza.gen6.util.LanguageSelectionListener
import com.calbeza.gen6.util.ModuleName
import java.util.Calendar
import java.util.Locale

class FooterClockView(context: Context) : LayoutContainer(context), StemAware , LanguageSelectionListener , UserChangeListener {

    companion object {
        /**
         * Built on first use and shared by every instance; onLayoutRequested applies it to both
         * the label and the date.
         */
        private val boldStyle by lazy {
            TextStyle(Typeface.DEFAULT_BOLD, 10f, ThemeColors.pewter, Gravity.Natural, lineSpacing = 1.7f)
        }

        fun getStyle() =  boldStyle
    }

    /**
     * Label whose text comes from the FooterModule under stemAttributeName; createChildren adds
     * the ": " suffix through transformBy.
     */
    private val footerModule = StemAttributeView(context).also {
        it.moduleName = ModuleName.FooterModule
        it.stemAttributeName = HashedValue.stemAttributeName
    }

    override var stem : Stem? = null

    private val dateText = LabelView(context)

    override fun onCreateChildren() {

        // Runs on every create pass, before the early return, so the label follows the current
        // stem even when the date text is left alone.
        footerModule.stem = stem

        if(!dateChanged) return

        // The flag is cleared before rebuilding, so each change request yields one text update.
        dateChanged = false

        // When serverTime is null the previous text stays as it is.
        DataRegistry.util.serverTime?.let {
            dateText.text = "${DateFormats.formatTime(it)} ${DataRegistry.user.timeZoneName}"
        }

    }

    override fun createChildren() {

        layout = horizontalLayout()
        percentWidth= WidthFraction.Full.value

        DataRegistry.user.addDelegate(this)

        DataRegistry.util.addDelegate(this)

        // For example a module value of "Time" is shown as "Time: ".
        footerModule.transformBy = { text -> text + ": " }

        DataRegistry.util.serverTime?.let {
            // Seeds lastMinute so that a later callback within the same minute does not trigger a
            // redraw.
            lastMinute = Calendar.getInstance(Locale("en_GB")).apply { time = it }.get(Calendar.MINUTE)
            dateText.text = "${DateFormats.formatTime(it)} ${DataRegistry.user.timeZoneName}"
        }

        // Append order puts the label on the left and the date on the right of the horizontal
        // layout.
        appendChild(footerModule)

        appendChild(dateText)

    }

    override fun onLayoutRequested() {

        // Styles and auto-size flags are set before super so the layout pass measures both labels
        // with them.
        footerModule.textFormat = getStyle()

        footerModule.autoSizeToTextWidth = true

        footerModule.autoSizeToTextHeight = true

        dateText.autoSizeToTextHeight =true

        dateText.autoSizeToTextWidth =true

        dateText.textFormat = getStyle()

        super.onLayoutRequested()

    }

    /**
     * Stays 0 if serverTime was null at creation, so the first minute other than 0 then triggers a
     * redraw.
     */
    private var lastMinute = 0

    private var dateChanged = false

    override fun onLanguageSelected(time: String) {}

    /**
     * Example: with lastMinute 14 and a server time of 10:15, cMinute is 15, so the minute is
     * stored and a rebuild is requested; a repeat at 10:15 does nothing.
     */
    override fun onSelectionCancelled() {
        // Redraw the date label only once the minute of the current date has changed
        DataRegistry.util.serverTime?.let {
            val cal = Calendar.getInstance()
            cal.time = it
            val cMinute = cal.get(Calendar.MINUTE)
            if (lastMinute != cMinute) {
                lastMinute = cMinute
                dateChanged=true
                markNeedsCreate()
            }
        }
    }

    /**
     * Forces a rebuild, which also re-reads the user's timeZoneName.
     */
    override fun onEmailChanged(user: User, newValue: String) {
        dateChanged = true
        markNeedsCreate()
    }

    override fun onLevelChanged(user: User, level: Int) {
        dateChanged = true
        markNeedsCreate()
    }

    /**
     * Undoes both addDelegate calls from createChildren, so no minute or user changes reach this
     * view afterwards.
     */
    override fun onStemRefresh() {
        DataRegistry.user.removeDelegate(this)
        DataRegistry.util.removeDelegate(this)
    }

}
