/*
 * Keeps one process-wide callback on the system media router for live-video routes, which covers a
 * route's presentation display with an empty presentation and dismisses it when that display goes
 * away. Call start to register it for an activity and stop to remove it and dismiss the overlay.
 */
package com.calbeza.chromecastblockermodule

import android.app.Activity
import android.content.Context
import android.media.MediaRouter

/**
 * Simple recipient of MediaRouter.SimpleCallback events.
 */
class CastRouteCallback private constructor() : MediaRouter.SimpleCallback() {

    companion object {

        /**
         * A single shared instance, so the router and presenter it holds persist between start and
         * stop.
         */
        private var instance = CastRouteCallback()

        fun stop() {
            instance.unregister()
        }

        fun start(activity: Activity) {
            instance.register(activity)
        }
    }

    private var presenter: CastPresenter? = null
    private var router: MediaRouter? = null

    private fun unregister() {
        router?.removeCallback(this)
        router = null
        presenter?.dismiss()
        presenter = null
    }

    private fun register(activity: Activity) {
        // A presenter made on an earlier start is reused, keeping that first activity as its
        // context until stop clears it.
        if (presenter == null) {
            presenter = CastPresenter(activity)
        }
        val service = activity.getSystemService(Context.MEDIA_ROUTER_SERVICE)
        if (service != null) {
            val mediaRouter = service as MediaRouter
            router = mediaRouter
            mediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, this)
        }
    }

    override fun onRoutePresentationDisplayChanged(
        router: MediaRouter?,
        info: MediaRouter.RouteInfo?
    ) {
        // A null route or one with no presentation display means the screen is gone, so the
        // overlay is dismissed instead of shown.
        if (info == null || info.presentationDisplay == null) {
            presenter?.dismiss()
            return
        }

        presenter?.showPresentation(info)
    }
}
