/*
 * Shows a 45-unit, full-width, transparent row with two auto-sized text children side by side and
 * a faint one-unit line along its top. The first child gets the "nextoff" key for the
 * RacingSwitcher module, and the second shares this view's stem. A tap reads page data from the
 * stem's data and passes it through onMeetingSelected to the delegate, so nothing is sent when the
 * stem, its data or the parsed page data is null.
 */
package com.calbeza.racingswitcher

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemTextView
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.util.ModuleName

class RaceSwitcherView2(context: Context) : LayoutContainer(context),MeetingHost,SwitcherListener {
    /**
     * Both styles share typeface, size and left gravity and differ only in colour: normal is ivory
     * and bold is rose.
     */
    companion object {
        val normal by lazy {
            TextStyle(Typeface.DEFAULT, 19f, ThemeColors.ivory,Gravity.Left)
        }

        val bold by lazy {
            TextStyle(Typeface.DEFAULT, 19f, ThemeColors.rose,Gravity.Left)
        }
    }

    private val nextOffLazy = lazy { ContextualView(context) }
    private val nextOff: ContextualView
        get() = nextOffLazy.value

    private val nextRaceLazy = lazy { StemTextView(context) }
    private val nextRace: StemTextView
        get() = nextRaceLazy.value


    override var delegate: MeetingListener? = null

    /** Bounds of the one-pixel separator along the top edge */
    private val backgroundRect = Bounds()

    /**
     * Moves this view's registration from the old stem to the new one before storing it, so
     * assigning the same stem removes and re-adds it.
     */
    override var stem : Stem? = null
        set(value) {
            field?.removeDelegate(this)
            value?.addDelegate(this)
            field = value
        }

    override fun createChildren() {
        layout = horizontalLayout(10f, 15f, 10f, 25f, false)
        percentWidth = WidthFraction.Full.value
        height = 45f
        markTransparent()

        clipsToBounds = false

        nextOff.onChanged("nextoff",ModuleName.RacingSwitcher)


        nextOff.autoSizeToTextWidth = true
        nextOff.textFormat = normal
        appendChild(nextOff)

        // Copied once when the children are built; the stem setter does not update nextRace later.
        nextRace.stem = this.stem
        nextRace.autoSizeToTextWidth = true
        nextRace.textFormat = bold
        appendChild(nextRace)

        tapHandler = {
            val attr = stem?.data
            if(attr!=null) {
                val pageData = HashedValue.readPageData(attr)
                if (pageData != null) {
                    onMeetingSelected(pageData)
                }
            }
        }

        // Runs after height was set to 45 above, so both children take the full row height.
        nextOff.height = height
        nextRace.height = height
    }

    override fun updateFrame() {
        super.updateFrame()
        // Recomputed on every frame update so the line follows the current width.
        backgroundRect.setBounds(0f, 0f, width, 1f)
    }

    override fun onItemTapped(item: SwitchItem)
    {
    }

    override fun onMeetingSelected(pageData:String) {
        delegate?.onMeetingSelected(pageData)
    }


    override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        graphics.fillRect(backgroundRect, ArgbColor(0xFFFFFF, 0.1f))
    }


}
