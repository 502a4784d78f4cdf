/*
 * Shows a fixture's two team names stacked vertically, each in its own row container, with an
 * optional map-advantage marker next to one of them. The names come from splitting the stem's name
 * string on the first separator that yields two parts. Rows and marker are built once in
 * onCreateChildren, while the names are refreshed there whenever labelChanged is set.
 * onLayoutRequested sizes the rows and then places the marker, which starts hidden and is toggled
 * by showMapAdvantage and hideMapAdvantage. The view's width is whatever fraction its sibling
 * ValidatedLayouts leave.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout
import app.theme.ThemeColors
import kotlin.math.floor

class FixtureNamesView(context: Context) : LayoutContainer(context), StemAware {
    companion object {
        val boldFormat = TextStyle(
                Typeface.DEFAULT_BOLD,
                14f,
                ThemeColors.ivory,
                Gravity.Left
        )
        val dimFormat = TextStyle(
                Typeface.DEFAULT,
                14f,
                ArgbColor(0x00FFFFFF, 0.75f),
                Gravity.Left
        )
    }

    /**
     * Each container holds its name label as its first child, and layoutMapAdvantage relies on
     * that order.
     */
    private val homeContainer = ValidatedLayout(context)
    private val awayContainer = ValidatedLayout(context)
    private val homeName = LabelView(context).apply {
        textFormat = dimFormat
    }
    private val awayName = LabelView(context).apply {
        textFormat = dimFormat
    }

    /**
     * Created only when the stem reports a map advantage other than "0"; otherwise it stays null,
     * and the show and hide calls do nothing.
     */
    private var mapAdvantageIcon: BitmapView? = null
    /**
     * Guards the one-time build in onCreateChildren. It is never reset, so a later stem only
     * updates the name texts.
     */
    private var iconsAdded = false
    var labelChanged = true

    override var stem: Stem? = null
        set(value) {
            // Reassigning the same stem is ignored, so the view is never registered twice as a
            // delegate or flagged for rebuilding.
            if (field == value)
                return

            field?.removeDelegate(this)

            field = value

            value?.apply {
                addDelegate(this@FixtureNamesView)
                labelChanged = true
                markNeedsCreate()
            }
        }

    // Takes whatever width the sibling layouts leave unused.
    override var percentWidth: Float
        get() {
            // With siblings at 0.2 and 0.3, this view gets 0.5. Siblings with a zero or negative
            // fraction, and children that are not ValidatedLayout, are skipped. Without a parent
            // the getter reports NotSet, and assignments to the property are ignored.
            var siblingsPercentWidth = 0.0f
            parent?.children?.apply {
                this@apply.forEach {
                    val sibling = (it as? ValidatedLayout)
                    if (sibling != null && sibling != this@FixtureNamesView) {
                        if (sibling.percentWidth > 0.0f) {
                            siblingsPercentWidth += sibling.percentWidth
                        }
                    }
                }
                return 1 - siblingsPercentWidth
            }
            return WidthFraction.NotSet.value
        }
        set(value) {}

    private fun splitFixtureName(fixtureName: String): Array<String> {
        // Separators are tried in order; for example "Lakers @ Celtics" fails " v " and " vs " and
        // then splits on " @ ". A name with no separator returns a single empty string, which
        // callers treat as having no teams. Parts beyond the second are ignored, since callers
        // read only indices 0 and 1.
        var parts = fixtureName.split(" v ")
        if (parts.size < 2) parts = fixtureName.split(" vs ")
        if (parts.size < 2) parts = fixtureName.split(" @ ")
        if (parts.size < 2) parts = fixtureName.split(",")
        if (parts.size < 2) parts = fixtureName.split("-")

        return if (parts.size > 1) parts.toTypedArray() else arrayOf("")
    }

    override fun onCreateChildren() {
        if(!iconsAdded) {
            iconsAdded = true

            stem?.data?.let {
                it.getString(HashedValue.nameKey())?.let {
                    val teams = splitFixtureName(it)
                    if(teams.size > 1) {
                        // Rows are added only if the name splits on the first create pass; a stem
                        // without a splittable name leaves the view empty for good.
                        homeContainer.appendChild(homeName)
                        appendChild(homeContainer)
                        awayContainer.appendChild(awayName)
                        appendChild(awayContainer)
                    }
                }
            }

            stem?.data?.let {
                it.getString(HashedValue.mapAdvantageKey())?.let { mapAdvantage ->
                    if (mapAdvantage != "0") {
                        val icon = BitmapView(context)
                        mapAdvantageIcon = icon
                        icon.name = "fixtureicons/MapAdvantageGrey.png"
                        icon.width = 12f
                        icon.height = 12f
                        // The marker starts invisible until showMapAdvantage is called.
                        icon.alpha = 0f
                        val container =
                                when (mapAdvantage) {
                                    "1" -> homeContainer
                                    else -> awayContainer
                                }
                        container.appendChild(icon)
                    }
                }
            }
        }

        if(labelChanged) {
            labelChanged = false
            stem?.data?.let {
                it.getString(HashedValue.nameKey())?.let {
                    val teams = splitFixtureName(it)
                    if(teams.size > 1) {
                        homeName.text = teams[0]
                        awayName.text = teams[1]
                    }
                }
            }
        }
    }

    override fun onLayoutRequested() {
        // Both rows are set to full width before the base layout runs, so their computed widths
        // can be copied to the labels below.
        awayContainer.percentWidth = WidthFraction.Full.value
        homeContainer.percentWidth = WidthFraction.Full.value

        super.onLayoutRequested()

        homeName.height = 18f
        awayName.height = 18f
        homeContainer.height = 18f
        awayContainer.height = 18f
        homeName.width = homeContainer.width
        awayName.width = awayContainer.width

        // The same "1"-versus-other choice as in onCreateChildren picks the row, so the marker is
        // positioned in the row it was added to.
        stem?.data?.getString(HashedValue.mapAdvantageKey())?.let { mapAdvantage ->
            if (mapAdvantage != "0") {
                val teamContainer =
                        when (mapAdvantage) {
                            "1" -> homeContainer
                            else -> awayContainer
                        }
                layoutMapAdvantage(teamContainer)
            }
        }

    }

    // Places the icon right of the team name, shortening the name if both do not fit.
    private fun layoutMapAdvantage(teamContainer: ValidatedLayout){
        mapAdvantageIcon?.let { icon ->
            val teamName = teamContainer.children.first() as? LabelView
            teamName?.let {label ->
                val xPos = label.formatter.width.toFloat() + icon.width
                label.width = if (xPos + 9f > teamContainer.width)
                    teamContainer.width - (icon.width + 9f)
                else
                    label.formatter.width.toFloat()

                icon.y = floor(label.height / 2f - icon.height / 2f)
                icon.x = label.width + 9f
            }
        }
    }

    fun showMapAdvantage() {
        mapAdvantageIcon?.alpha = 1f
    }

    fun hideMapAdvantage(){
        mapAdvantageIcon?.alpha = 0f
    }

    /**
     * Switches both names together; labels start in dimFormat.
     */
    fun applyBoldFormat() {
        homeName.textFormat = boldFormat
        awayName.textFormat = boldFormat
    }

    fun applyDimFormat() {
        homeName.textFormat = dimFormat
        awayName.textFormat = dimFormat
    }

    override fun createChildren() {
        layout = verticalLayout(1f, 8f)
        userInteractionEnabled = false
    }

    override fun onStemRefresh() {
        // Detaches and drops the stem. iconsAdded stays set, so a later stem does not rebuild the
        // rows or the marker.
        stem?.removeDelegate(this)
        stem = null
    }
}
