/*
 * Draws a stem menu item with a small round badge that shows the stored message count near the
 * top-right corner of the item's image. The badge reads MOSUserPreferences once, when it is built.
 * It looks first in the shared preferences cache, then in the stored JSON, and otherwise makes a
 * new instance, caching whatever it loaded. The badge adds itself as a request-handler delegate
 * when its children are created, and the outer item removes it when the stem is cleared. Each push
 * message marks the badge for re-creation, so onCreateChildren re-reads the count and hides the
 * badge when the count is zero or less.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.applicationpreferences.MOSUserPreferences
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.DataDelegate
import com.calbeza.gen6.net.TransportMessage
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.util.JsonSerializable
import com.calbeza.gen6.util.UserPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.reflect.full.createInstance
import app.theme.ThemeColors

internal class BadgedMenuItemView(context: Context) : StemItemView(context) {

    /**
     * Built with the item, so the same instance is appended in createChildren and unregistered in
     * onStemCleared.
     */
    private val countBadge: CountBadgeView = CountBadgeView(context)

    class CountBadgeView(context: Context) : LayoutContainer(context), DataDelegate {

        private val countText: LabelView

        private val preferences: MOSUserPreferences

        init {
            // Cached preferences first, then the stored JSON, else a fresh instance.
            val preferencesKey = MOSUserPreferences::class.qualifiedName
            val storedPreferences: JsonSerializable = if (preferencesKey == null) {
                MOSUserPreferences::class.createInstance()
            } else {
                val cached = UserPreferences.additionalPreferencesMap[preferencesKey] as JsonSerializable?
                if (cached != null) {
                    cached as MOSUserPreferences
                } else {
                    val json = UserPreferences.userPrefs?.getString(preferencesKey, null)
                    val loaded: JsonSerializable = if (json != null) {
                        try {
                            Gson().fromJson(json, object : TypeToken<MOSUserPreferences>() {}.type)
                        } catch (e: Exception) {
                            MOSUserPreferences::class.createInstance()
                        }
                    } else {
                        MOSUserPreferences::class.createInstance()
                    }
                    UserPreferences.additionalPreferencesMap[preferencesKey] = loaded
                    loaded
                }
            }
            // The count shown later always comes from this instance, captured at construction.
            preferences = storedPreferences as MOSUserPreferences
            countText = LabelView(context)
        }

        override fun createChildren() {
            markTransparent()

            // The label is the same 17x17 as the badge, so it covers the whole oval.
            width = 17f
            height = 17f

            countText.textFormat = OddsPanel.captionStyle
            countText.width = 17f
            countText.height = 17f

            appendChild(countText)

            // Paired with removeDelegate in the outer item's onStemCleared.
            DataRegistry.requestHandler.addDelegate(this)
        }

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            // The rect is square, so the oval is drawn as a circle.
            graphics.fillOval(rect, ThemeColors.tan)
        }

        override fun onCreateChildren() {
            countText.text = preferences.getMessageCount().toString()

            // For example, a count of 0 hides the badge, while a count of 3 shows "3".
            visible = 0 < preferences.getMessageCount()
        }

        override fun onRawMessage(message: TransportMessage) {
            // Balance messages leave the count unchanged.
        }

        override fun onPushMessage(message: TransportMessage) {
            // The count is not read here; it is re-read in onCreateChildren after the marked
            // re-creation.
            markNeedsCreate()
        }

        override fun onInfo(info: AttributeSet) {
            super.onInfo(info)
        }
    }

    override fun onStemCleared() {
        super.onStemCleared()

        DataRegistry.requestHandler.removeDelegate(countBadge)
    }

    override fun createChildren() {
        markTransparent()

        super.createChildren()

        // Kept out of the parent's layout so that the manual x and y in onLayoutRequested are
        // used.
        countBadge.includeInLayout = false
        appendChild(countBadge)
    }

    override fun onLayoutRequested() {
        super.onLayoutRequested()

        // With the image at x=10 and width 40, the badge x is 38, so the 17-wide badge reaches 5
        // past the image's right edge.
        countBadge.x = image.x + image.width - 12f
        countBadge.y = image.y + 6f
    }

}
