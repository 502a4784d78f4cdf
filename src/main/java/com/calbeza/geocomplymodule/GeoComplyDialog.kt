/*
 * Full-size popup host for a GeoComplyPanel, which it fills in and appends as its only child. The
 * panel's dismiss looks for this class as its parent, so the panel must stay a direct child.
 */
package com.calbeza.geocomplymodule

import android.content.Context
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.sportsbook.App

class GeoComplyDialog(context: Context) : ValidatedLayout(context), PopupComponent {
    var translationKey = ""
    var errorInfo: Array<String>? = null

    private val panel = GeoComplyPanel(context)

    /**
     * translationKey and errorInfo are copied into the panel here, so they must be set before this
     * runs; later changes never reach the panel.
     */
    override fun createChildren() {
        with(panel) {
            translationKey = this@GeoComplyDialog.translationKey
            errorInfo = this@GeoComplyDialog.errorInfo
        }

        // Keeps the dialog sized to the observed usableWidth and heightDp, so the panel can be
        // aligned within the full usable area.
        App.addObserver(this) {
            width = it.usableWidth
            height = it.heightDp
        }

        setContentDescription("gcp")
        appendChild(panel)
    }
}
