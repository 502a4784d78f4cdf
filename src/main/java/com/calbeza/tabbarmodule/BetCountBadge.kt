/*
 * Shows a count as a small rounded badge that is hidden while the count is "0". For a logged-in
 * user, createChildren subscribes to a session topic and, once that answers, to CONFIG. The topic
 * CONFIG returns is looked up in the stem store, and that stem becomes the badge's data source.
 * Count changes, whether from that lookup or from later attribute updates on the stem, mark the
 * badge for re-creation and re-layout. onCreateChildren then copies the count into the label, and
 * onLayoutRequested widens the badge around it.
 */
package com.calbeza.tabbarmodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.cookies.CookieRepository
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.sportsbook.App

class BetCountBadge(context: Context) : ValidatedLayout(context), StemAware {
    
    private val fillStart = if (App.isDarkMode) ThemeColors.slate else ThemeColors.sepia
    private val borderColor = if (App.isDarkMode) ThemeColors.navy else ThemeColors.ash
    
    private val label = LabelView(context)

    var count: String? = null
        set(value) {
            // Skipping equal values avoids needless re-creation and layout passes.
            if (field == value) return
            field = value
            markNeedsCreate()
            markLayoutDirty()
            // Any value other than "0", including null, makes the badge visible.
            visible = value != "0"
        }

    companion object {
        private const val badgeSize: Float = 13.0f
    }

    override var stem: Stem? = null
        set(value) {
            // The delegate registration moves from the old stem to the new one, so only the
            // current stem's updates reach onAttributesSet.
            if (field == value) return
            field?.removeDelegate(this)
            field = value
            field?.addDelegate(this)
        }

    private fun handleTopic(topic: String) {
        // An unknown topic leaves both stem and count unchanged.
        DataRegistry.stemStore.getStem(topic)?.let {
            stem = it
            count = it.data.getString(HashedValue.countKey)
        }
    }

    override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
        this.count = stem.data.getString(HashedValue.countKey)
    }

    override fun createChildren() {
        height = badgeSize
        y = 6.0f
        // The badge starts hidden until a count arrives, and includeInLayout false keeps the
        // parent's layout from positioning it.
        visible = false
        includeInLayout = false
        
        val tc = if (App.isDarkMode) ThemeColors.navy else ThemeColors.snow
        label.textFormat = TextStyle(Typeface.DEFAULT_BOLD, 10.0f, tc, Gravity.Center)
        label.autoSizeToTextHeight = true
        label.autoSizeToTextWidth = true

        // Subscribe to the session topic, then to CONFIG; the topic it returns drives the badge
        if (DataRegistry.user.isLoggedIn) {
            // The CONFIG subscription is made only after the session topic answers. It is skipped
            // when no user is logged in (no session).
            DataRegistry.requestHandler.subscribe("S_" + CookieRepository.instance.getSessionIdCookie()) { _ ->
                DataRegistry.requestHandler.subscribe("CONFIG") { topic ->
                    handleTopic(topic)
                }
            }
        }

        appendChild(label)
        setContentDescription("mbobc")
    }

    override fun onCreateChildren() {
        label.text = count ?: ""
    }

    override fun onLayoutRequested() {
        // With no text there is nothing to size the badge around, so the previous width and label
        // position are kept.
        if (label.text.isNullOrEmpty()) return
        
        val tw = label.formatter.width
        // The width is the text width plus 6, but never under badgeSize: text 4 wide gives 10, so
        // 13; text 20 wide gives 26, and label.x becomes (26 - 20) / 2 = 3.
        width = if ((6.0f + tw) < badgeSize) badgeSize else (6.0f + tw)
        label.x = (width - tw) / 2
        label.y = -1.5f
    }

    override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        graphics.drawRoundRectWithBorder(rect, fillStart, borderColor, 1.0f, 8.0f)
    }
}
