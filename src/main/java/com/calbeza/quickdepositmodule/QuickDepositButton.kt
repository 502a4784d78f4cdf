/*
 * A button that switches between a "deposit" face, with an arrow and a centred bold label, and a
 * "cancel" face, with the label alone and no layout. Taps go through handleTap. When the button is
 * inactive, it reads MOSUserPreferences from a cache, stored JSON or a fresh instance, then either
 * reports an amount change and activates, or reports closing. When it is active, it reports a
 * deposit click and deactivates unless loaded. activate and deactivate only set the flag and queue
 * a frame; updateFrame applies the face once per change of state.
 */
package com.calbeza.quickdepositmodule

import android.content.Context
import com.calbeza.applicationpreferences.MOSUserPreferences
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.util.JsonSerializable
import com.calbeza.gen6.util.ModuleName
import com.calbeza.gen6.util.UserPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.reflect.full.createInstance
import app.theme.ThemeColors

class QuickDepositButton(context: Context) : LayoutContainer(context) {
    /**
     * Set only when active is already true at createChildren. From then on the button always shows
     * "cancel" and taps never deactivate it.
     */
    private var loaded = false
    /** The state updateFrame last showed: true "deposit" with the arrow, false "cancel", null none yet. */
    private var shownState: Boolean? = null
    /**
     * Receives the outcome of each tap.
     */
    var delegate: QuickDepositListener? = null
    /**
     * Setting this before createChildren makes the button start loaded.
     */
    internal var active = false
    private val arrowImage = BitmapView(context)
    private val arrowContainer = ValidatedLayout(context)
    private val label = ContextualView(context)

    override fun createChildren() {
        markTransparent()
        val gap = 10f
        layout = horizontalLayout(gap, fitWidth = true)
        height = 44f

        arrowImage.name = "quickdepositmodule/Deposit-Arrow.png"
        // The arrow keeps its natural size. Its container is 44 tall and exactly as wide as the
        // image, so the image can be centred vertically inside it.
        arrowImage.width = arrowImage.naturalWidth
        arrowImage.height = arrowImage.naturalHeight
        arrowContainer.appendChild(arrowImage)
        arrowContainer.height = 44f
        arrowContainer.width = arrowImage.width

        ValidatedLayout.alignOps.centerVertically(arrowContainer, arrowImage)

        with (label) {
            onChanged("deposit", ModuleName.QuickDepositModule)
            textFormat = QuickDepositPanel.boldCenteredStyle()
            height = 44f
            autoSizeToTextWidth = true
            ValidatedLayout.alignOps.centerVertically(this@QuickDepositButton, this)
        }
        appendChild(label)

        // Setting active before the children are built marks the button loaded, which fixes the
        // "cancel" face.
        if (active) {
            loaded = true
            activate()
        }
    }

    override fun onLayoutRequested() {
        // Only in the "deposit" state is the label centred vertically in this container; in the
        // "cancel" state it is left where it sizes itself.
        if (!(active || loaded)) ValidatedLayout.alignOps.centerVertically(this, label)
        super.onLayoutRequested()
    }

    override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        // Tin fill with a 1-pixel stone border and corner radius 2.
        graphics.drawRoundRectWithBorder(rect, ThemeColors.tin, ThemeColors.stone, 1f, 2f)
    }

    // Shows the arrow and "deposit" while inactive, only "cancel" otherwise
    override fun updateFrame() {
        super.updateFrame()
        // A move (any x/y change queues a frame) switches nothing: rebuilding the layout here would queue the
        // parent's layout, which moves this button again, without end.
        if (shownState == (!active && !loaded)) return
        // The state is recorded before the work below, so each switch rebuilds once. For example,
        // deactivate turns false into true and adds the arrow back.
        shownState = !active && !loaded
        if (!active && !loaded) {
            layout = horizontalLayout(10f, fitWidth = true)
            // The container is detached first so it is never inserted while it still has a parent;
            // index 0 puts the arrow before the label.
            if (arrowContainer.parent != null) {
                arrowContainer.detach()
            }
            insertChild(arrowContainer, 0)
            with(label) {
                onChanged("deposit", ModuleName.QuickDepositModule)
                textFormat = QuickDepositPanel.boldCenteredStyle()
            }
        } else {
            with(label) {
                onChanged("cancel", ModuleName.QuickDepositModule)
                textFormat = QuickDepositPanel.boldStyle()
            }
            arrowContainer.detach()
            // Without a layout the label keeps its own position, and asking it to lay out resizes
            // it to "cancel".
            layout = null
            label.onLayoutRequested()
        }
    }

    fun activate() {
        // The face changes on the next updateFrame, not here.
        active = true
        invalidateFrame()
    }

    fun deactivate() {
        active = false
        invalidateFrame()
    }

    private fun handleTap() {
        if (active) {
            delegate?.onDepositClicked()
            // A loaded button stays active after a deposit click.
            if(!loaded) deactivate()
        } else {
            // Cached preferences first, then the stored JSON, else a fresh instance
            val preferencesKey = MOSUserPreferences::class.qualifiedName
            // A class with no qualified name uses a fresh instance and is not cached.
            val storedPreferences: JsonSerializable = if (preferencesKey == null) {
                MOSUserPreferences::class.createInstance()
            } else {
                val cached = UserPreferences.additionalPreferencesMap[preferencesKey]
                if (cached != null) {
                    cached as MOSUserPreferences
                } else {
                    val json = UserPreferences.userPrefs?.getString(preferencesKey, null)
                    val loadedPreferences: JsonSerializable = if (json != null) {
                        try {
                            Gson().fromJson(json, object : TypeToken<MOSUserPreferences>() {}.type)
                        } catch (e: Exception) {
                            MOSUserPreferences::class.createInstance()
                        }
                    } else {
                        MOSUserPreferences::class.createInstance()
                    }
                    // The result is cached even after a failed parse, so the JSON is read at most
                    // once per key.
                    UserPreferences.additionalPreferencesMap[preferencesKey] = loadedPreferences
                    loadedPreferences
                }
            }
            // When quick deposit is unavailable, the button stays inactive and the delegate is
            // told to close.
            if((storedPreferences as MOSUserPreferences).isQuickDepositAvailable) {
                delegate?.onAmountChanged()
                activate()
            } else {
                delegate?.onClosed()
            }
        }
    }

    /**
     * Every tap goes to handleTap; the event itself is ignored.
     */
    override var tapHandler: ((TapEvent) -> Unit)? = { handleTap() }

    override var width: Float
        get() = super.width.takeIf { it > 120f } ?: 120f
        set(value) {
            super.width = value
        }
}
