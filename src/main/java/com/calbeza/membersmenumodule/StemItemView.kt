/*
 * Shows one menu entry from a stem as an icon above a label, in a vertical layout a third of the
 * parent wide. On a tap, the view runs the inherited handler and the menu's secondary action.
 * After a short delay it navigates to the configured domain rewritten with the stem's site, plus
 * the stem's link. The icon and label are read from the stem each time children are built.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.util.ModuleName

open class StemItemView(context: Context) : TapDetectingView(context), StemAware {

    override var stem: Stem? = null

    private val container = ValidatedLayout(context)
    val image = BitmapView(context)
    private val label = AttributedTextView(context)

    /**
     * The inherited handler and the secondary action run at once. Navigation waits for after(0.3f)
     * and is skipped if the stem, its site or its link is missing.
     */
    private var stemTapHandler: ((TapEvent) -> Unit)? = { tapEvent ->
        super.tapHandler?.invoke(tapEvent)
        MenuStateHolder.state?.onSecondaryAction()
        after(0.3f) {
            val stem = this.stem ?: return@after
            val site = stem.data[HashedValue.site]?.toString() ?: return@after
            val link = stem.data[HashedValue.link] ?: return@after
            Navigator.instance.navigateTo(DataRegistry.config.domain.toHostWithScheme().replace("www", site) + link)
        }
    }

    override var tapHandler: ((TapEvent) -> Unit)?
        get() = stemTapHandler
        set(value) { stemTapHandler = value }

    /**
     * A null stem leaves the image and label unchanged. The icon value picks the asset
     * "membersmenumodule/<icon>.png".
     */
    override fun onCreateChildren() {
        val stem = this.stem
        if (stem != null) {
            stem.data[HashedValue.icon]?.let {
                image.name = "membersmenumodule/$it.png"
                markLayoutDirty()
                image.notifyPather()
            }
            stem.data[HashedValue.label]?.let { label.onChanged(it, ModuleName.MembersMenuModule) }
        }
    }

    /**
     * The label takes the full view width, and the container takes the image's height so that
     * alignOps.align places the image inside a box that fits it.
     */
    override fun onLayoutRequested() {
        super.onLayoutRequested()
        label.width = this.width
        container.height = image.height
        alignOps.align(container, image)
    }

    /**
     * The container is full width and is added before the label, so the icon sits above the text.
     */
    override fun createChildren() {
        layout = verticalLayout(15f, 0f, 0f, 25f)
        percentWidth = WidthFraction.Third.value
        label.textFormat = OddsPanel.headerStyle
        label.autoSizeToTextHeight = true
        container.percentWidth = WidthFraction.Full.value
        appendChild(container)
        container.appendChild(image)
        appendChild(label)
    }
}
