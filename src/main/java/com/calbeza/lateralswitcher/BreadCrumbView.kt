/*
 * Shows a one-row header for a fixture: a bread crumb label, an optional close-time label and an
 * optional status icon, laid out horizontally. Text comes either from breadCrumbText or from the
 * attached Stem's data. Changes are applied only in onCreateChildren, driven by the labelChanged
 * and stemChanged flags that the property setters raise. An App observer keeps availableWidth at
 * the usable width minus 60, and onLayoutRequested uses it to cap the bread crumb width so the row
 * fits.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TextTruncation
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.util.DateFormats
import com.calbeza.gen6.util.ServerClock
import com.calbeza.sportsbook.App
import app.theme.ThemeColors

class BreadCrumbView(context: Context) : LayoutContainer(context), StemAware {

    companion object {
        private const val SEPARATOR = " • "

        private val normalFormat = TextStyle(
                Typeface.DEFAULT,
                12f,
                ThemeColors.rose,
                Gravity.Left,
                TextTruncation.TruncateMiddle
        )

        private val boldFormat = TextStyle(
                Typeface.DEFAULT_BOLD,
                12f,
                ArgbColor(0x00FFFFFF, 0.75f),
                Gravity.Left
        )
    }

    /**
     * A non-empty value overrides the stem's bread crumb; setting it back to an empty string lets
     * the stem's value be used on the next create pass.
     */
    var breadCrumbText = ""
        set(value) {
            field = value
            labelChanged = true
            markNeedsCreate()
            markLayoutDirty()
        }
    /**
     * Dirty flags that onCreateChildren reads and clears: labelChanged refreshes the crumb text,
     * while stemChanged refreshes the close time and the icon.
     */
    var labelChanged = true
    private var availableWidth = 0f

    private val breadCrumbLabel = LabelView(context)
    private val bookClosesLabel = LabelView(context)
    /**
     * Declared var because updateStatusIcon swaps in a fresh instance whenever the current one is
     * attached.
     */
    private var statusIcon = FixtureIconView(context)
    var stemChanged = false

    override var stem: Stem? = null
        set(value) {
            // Detach from the previous stem first so it stops calling back into this view; a null
            // value only detaches and schedules nothing.
            field?.removeDelegate(this)
            field = value
            value?.let {
                it.addDelegate(this)
                labelChanged = true
                stemChanged = true
                markNeedsCreate()
            }
        }

    // The book-closes value may carry the close time after a "~"; otherwise the plain close time is used.
    private fun getBookCloses(): String {
        // A value like "a~b" yields formatCloseTime("b"). Because contains("~") already guarantees
        // at least two parts, the size check never fails here. Without such a value the close time
        // key is tried, and an empty result leaves the label blank.
        stem?.data?.getString(HashedValue.bookClosesKey())?.let { bookCloses ->
            if (bookCloses.contains("~")) {
                bookCloses.split("~").let {
                    if (it.size > 1) {
                        return formatCloseTime(it[1])
                    }
                }
            }
        }
        stem?.data?.getString(HashedValue.closeTimeKey())?.let {
            return formatCloseTime(it)
        }

        return ""
    }

    private fun updateStatusIcon() {
        // Replace rather than reuse an attached icon, so a new stem always starts from an
        // unattached FixtureIconView.
        if (statusIcon in children) {
            statusIcon.detach()
            statusIcon = FixtureIconView(context)
        }

        // Ids containing "OV" are treated as overview entries, which never get a status icon.
        val isOverview = stem?.data?.getString(HashedValue.idKey()).let {
            it?.contains("OV") == true
        }

        if (!isOverview) stem?.let {
            // The icon is appended only when FixtureIconView.hasIconFlags accepts the stem, so
            // "statusIcon in children" later tells whether it is shown.
            if (FixtureIconView.hasIconFlags(it)) {
                statusIcon.stem = it
                appendChild(statusIcon)
                markLayoutDirty()
            }
        }
    }

    override fun onCreateChildren() {
        if(labelChanged) {
            labelChanged = false
            // Empty text falls back to the stem's bread crumb; if that key is also missing, the
            // label keeps its previous text.
            if(breadCrumbText != "") {
                breadCrumbLabel.text = breadCrumbText
            }
            else{
                stem?.data?.getString(HashedValue.breadCrumbKey())?.let { breadCrumb ->
                    breadCrumbLabel.text = breadCrumb
                }
            }
        }
        if(stemChanged) {
            stemChanged = false
            // Close time and icon depend only on the stem, so they are recomputed just after a
            // stem change, not after a plain text change.
            bookClosesLabel.text = getBookCloses()
            updateStatusIcon()
            markLayoutDirty()
            notifyPather()
        }
    }

    override fun createChildren() {
        // The observer keeps availableWidth current; onStemRefresh removes it again.
        App.addObserver(this) {
            availableWidth = it.usableWidth - 60f
        }

        layout = horizontalLayout(spacing = 14f)
        width = App.usableWidth - 60f

        with(breadCrumbLabel) {
            autoSizeToTextWidth = true
            this@BreadCrumbView.appendChild(this)
        }

        with(bookClosesLabel) {
            textFormat = normalFormat
            autoSizeToTextWidth = true
            this@BreadCrumbView.appendChild(this)
        }

        updateStatusIcon()
    }

    override fun onStemRefresh() {
        App.removeObserver(this)
        super.onStemRefresh()
    }

    override fun onLayoutRequested() {
        super.onLayoutRequested()

        breadCrumbLabel.height = 20f
        bookClosesLabel.height = 20f

        // Widths are read from the formatters, because breadCrumbLabel.width may already hold a
        // cap from an earlier pass.
        val breadCrumbWidth = breadCrumbLabel.formatter.width.toFloat()
        val bookClosesWidth = bookClosesLabel.formatter.width.toFloat()

        // Narrow the bread crumb label when it does not fit next to the other items.
        val maxWidth = when {
            // With availableWidth 300, a 250-wide crumb and an 80-wide close label and no icon,
            // the second case applies: 330 > 300, so the crumb is capped at 220.
            statusIcon in children && (breadCrumbWidth + bookClosesWidth + statusIcon.width) > availableWidth -> {
                availableWidth - bookClosesWidth - statusIcon.width
            }
            bookClosesLabel.width > 0 && breadCrumbWidth + bookClosesLabel.width > availableWidth -> {
                availableWidth - bookClosesWidth
            }
            breadCrumbWidth > availableWidth -> {
                availableWidth
            }
            else -> 0f
        }

        // A result of 0 means the crumb fits, so auto sizing is left on; once a cap is applied,
        // nothing here turns auto sizing back on.
        if (maxWidth > 0f) {
            breadCrumbLabel.apply {
                width = maxWidth
                autoSizeToTextWidth = false
            }
        }
    }

    /**
     * Only the bread crumb label changes; the close-time label keeps normalFormat.
     */
    fun setTextColor(isBold: Boolean) {
        breadCrumbLabel.textFormat = when {
            isBold -> boldFormat
            else -> normalFormat
        }
    }

    /**
     * The result starts with the " • " separator so the close time reads as a continuation of the
     * crumb, followed by day, month, hours and minutes.
     */
    private fun formatCloseTime(bookCloses: String): String {
        val formattedDate = ServerClock.parseTime(bookCloses)
        return "$SEPARATOR${DateFormats.formatWithPattern(formattedDate.time, DateFormats.DateFormatPattern.DayMonthHoursMins)}"
    }
}
