/*
 * Tap callback from GeoComplyOkButton; GeoComplyPanel implements it to close its dialog.
 */
package com.calbeza.geocomplymodule

internal interface DismissListener {
    fun dismiss()
}
