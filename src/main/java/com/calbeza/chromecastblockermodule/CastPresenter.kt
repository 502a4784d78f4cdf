package com.calbeza.chromecastblockermodule

import android.app.Presentation
import android.content.Context
import android.media.MediaRouter
import android.view.Display

/**
 * Overlay view class representing the presentation on the cast device screen.
 */
private class CastPresentation(context: Context, display: Display) : Presentation(context, display)

/**
 * Simple presenter class to handle the creation and dismissal of the overlay screen.
 */
class CastPresenter(private val context: Context) {

    /**
     * Holds one presentation at a time; it is null until shown and again after dismiss.
     */
    private var presentation: CastPresentation? = null

    /**
     * Dismisses the overlay screen.
     */
    fun dismiss() {
        presentation?.dismiss()
        // Clearing it lets the next showPresentation build a new one for whatever display the
        // route has then.
        presentation = null
    }

    /**
     * Shows the overlay screen.
     * @param route The Cast MediaRouter.RouteInfo object.
     */
    fun showPresentation(route: MediaRouter.RouteInfo) {
        if (presentation == null) {
            // No overlay is built for a disabled route or a route without a second display.
            if (!route.isEnabled || route.presentationDisplay == null) {
                return
            }
            presentation = CastPresentation(context, route.presentationDisplay)
        }

        presentation?.show()
    }
}
