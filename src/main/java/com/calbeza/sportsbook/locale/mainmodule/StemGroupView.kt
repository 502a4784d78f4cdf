/*
 * Builds a 310-wide popup panel from a stem. Each visible child whose module id is known becomes a
 * view, and that child's own visible children become views nested inside it. Grandchild views that
 * accept a delegate receive this panel as their listener, along with its state name. The panel
 * then forwards accept and dismiss events to its own delegate.
 */
package com.calbeza.sportsbook.locale.mainmodule

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.afterLayoutOnce
import com.calbeza.gen6.ui.verticalLayout
import kotlin.reflect.full.primaryConstructor
import app.theme.ThemeColors

class StemGroupView(context: Context) : LayoutContainer(context), PopupComponent, StemAware, StatePopupListener {
    override var stem: Stem? = null
        set(value) {
            // The delegate is re-registered only when the stem actually changes: the panel leaves
            // the old stem and joins the new one.
            if (value == field) return
            field?.removeDelegate(this)
            value?.addDelegate(this)
            field = value
        }
    var delegate: StatePopupListener? = null
    var translatedStateName: String? = null

    override fun createChildren() {
        // After the first layout, the panel aligns itself and centers itself vertically inside its
        // parent, but only when the parent is a ValidatedLayout.
        layout = afterLayoutOnce(verticalLayout(0f, 10f, 0f, 10f)) {
            val container = parent as? ValidatedLayout ?: return@afterLayoutOnce
            ValidatedLayout.alignOps.align(container, this)
            ValidatedLayout.alignOps.centerVertically(container, this)
        }
        width = 310f

        stem?.visibleChildren?.forEach { child ->
            val moduleClass = modules[HashedValue.SY.at(child.data) ?: ""]
            // Children with an unknown or missing id are skipped; every other module class is
            // created by calling its primary constructor with the context.
            val moduleView = moduleClass?.primaryConstructor?.call(context) ?: return@forEach

            (moduleView as StemAware).stem = child
            val moduleLayout = moduleView as ValidatedLayout
            appendChild(moduleLayout)

            child.visibleChildren.forEach {grandChild ->
                val grandChildModuleClass = modules[HashedValue.SY.at(grandChild.data) ?: ""]
                val grandChildView = grandChildModuleClass?.primaryConstructor?.call(context) ?: return@forEach

                (grandChildView as? DelegateAware)?.apply {
                    // Only grandchildren receive the listener, so first-level views do not report
                    // taps to this panel.
                    delegate = this@StemGroupView
                    // The state name is copied as each view is built, so later changes to it do
                    // not reach views that already exist.
                    translatedStateName = this@StemGroupView.translatedStateName
                }
                (grandChildView as StemAware).stem = grandChild
                moduleLayout.appendChild(grandChildView as ValidatedLayout)
            }
        }
    }

    override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        graphics.fillRoundRect(rect, ThemeColors.steel, 2.0f)
    }

    override fun onAccepted() {
        delegate?.onAccepted()
    }

    override fun onDismiss() {
        delegate?.onDismiss()
    }
}
