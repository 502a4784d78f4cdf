/*
 * Lays a still snapshot of the web view's bottom strip over it and replays saved edit state into
 * the page. setData supplies the strip size, setText the escaped state and removeListener the
 * parent layout, and addListener builds the snapshot when the screenshot config value is "1".
 * setStyle removes that snapshot through a timer, and isVisible set to true delays removal until a
 * non-skeleton style arrives.
 */
package com.calbeza.editbetsmodule

import com.calbeza.activitylimitmodule.ActivityLimitController
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.LayoutStyle
import com.calbeza.gen6.data.Marker
import com.calbeza.gen6.data.Viewable
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.JsMethodRegistry
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.RoundedOutlineProvider
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.gen6.util.CountdownTimer
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.ByteArrayInputStream
import java.io.InputStreamReader

@Marker
private data class EditBetsPayload(
    var x: Float = 0f,
    var width: Float = 0f,
    var height: Float = 0f
)

class EditBetsModule : Viewable {

    private var savedState: String? = null
    private var payload: EditBetsPayload? = null

    private var mainModule: ValidatedLayout? = null

    private var progress: Float = 0f

    private var timer: CountdownTimer? = null

    /**
     * Blocks the overlay removal timer until a non-skeleton source arrives.
     */
    private var skeletonPending = false

    /**
     * Trace: isVisible true sets the pending flag, so a later Skeleton hides the view and returns
     * early; the next other style clears the flag and, with the view hidden, starts the removal
     * timer.
     */
    override fun setStyle(source: LayoutStyle) {
        when (source) {
            LayoutStyle.Skeleton -> {
                isVisible = false
            }

            else -> {
                skeletonPending = false
            }
        }

        if (visible || skeletonPending) return

        timer = CountdownTimer(500, false).apply {
            onTick = {
                CoroutineScope(Dispatchers.Main).launch {
                    // The overlay is changed on the main dispatcher, whatever thread the tick runs
                    // on.
                    overlay?.detach()
                    overlay = null
                }
            }

            start()
        }
    }

    private var overlay: ValidatedLayout? = null

    override fun addListener(webView: ValidatedLayout) {
        val configHolder = DataRegistry.configHolder
        val useScreenshot = configHolder?.getString(HashedValue.screenshotEnabledKey()) == "1"

        if (!useScreenshot) return

        // A new capture cancels any pending removal.
        timer?.stop()
        // A null saved state passes this check; only the empty string is refused.
        if (overlay == null && webView.parent != null && payload != null && savedState != "") {
            // Throws ClassCastException if the view is not a WebViewContainer.
            webView as WebViewContainer

            // The mutable field is re-read because it cannot be smart-cast.
            val data = payload ?: return

            // Activate the inactivity timer.
            ActivityLimitController.getInstance().restartInactivityTimer()

            val image = BitmapView.create(webView.captureBitmap(), webView.context)
            val layout = ValidatedLayout(webView.context)
            overlay = layout

            val outlineProvider = RoundedOutlineProvider()

            image.clipOutline = outlineProvider

            // Clips to a bottom strip: a view 800 high with payload height 200 gives a top of 600.
            outlineProvider.top = webView.height - data.height
            outlineProvider.right = data.width
            outlineProvider.height = data.height

            val location = webView.windowLocation

            layout.x = location.x
            layout.y = location.y
            layout.width = webView.width
            layout.height = webView.height
            layout.userInteractionEnabled = false

            layout.appendChild(image)

            // If removeListener has not supplied the parent yet, the overlay is built but never
            // attached.
            this.mainModule?.appendChild(layout)
        }
    }

    private var visible: Boolean = false

    override var isVisible: Boolean
        get() = visible
        set(value) {
        if (visible != value) {
            visible = value

            // Hiding leaves the pending flag for setStyle to clear.
            if (value) skeletonPending = value
        }
    }

    override var spacing: Float
        get() = progress
        set(spacing) {
        if (progress != spacing) {
            progress = spacing
            progress_listener?.invoke()
        }
    }

    private var progress_listener: (() -> Unit)? = null

    override fun setLayout(layout: WebViewContainer) {
        val savedState = savedState ?: return

        layout.evaluateScript(
            JsMethodRegistry.findMethodName(NativeCallback.RestoreEditBetState) +
            "('$savedState')"
        )
    }

    override fun setText(state: String) {
        // Backslashes are doubled first so later escapes are not doubled again; it's becomes
        // it\'s, fitting the single-quoted literal in setLayout.
        val fixed = state
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")

        this.savedState = fixed
    }

    override fun setData(data: ByteArray) {
        var payload: EditBetsPayload?
        var reader: InputStreamReader? = null

        try {
            reader = InputStreamReader(ByteArrayInputStream(data))
            payload = Gson().fromJson(
                reader,
                EditBetsPayload::class.java
            )
        } catch (ex: Exception) {
            // A decode error leaves the payload null, which stops addListener from capturing.
            ErrorReporter.trace("Failed to decode BetSlipPayload - ${ex.message}")

            payload = null
        } finally {
            reader?.close()
        }

        this.payload = payload

        if (payload == null) return

        // If the data is empty set payload to null.
        if ((payload.x == 0f) and (payload.width == 0f) and (payload.height == 0f)) {
            // An all-zero payload counts as absent.
            this.payload = null

            return
        }
    }

    override fun removeListener(layout: ValidatedLayout) {
        // Becomes the parent that addListener attaches the overlay to.
        this.mainModule = layout
    }
}
