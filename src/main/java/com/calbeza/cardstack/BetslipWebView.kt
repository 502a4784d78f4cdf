/*
 * Hosts the bet slip page in a web view container, passes page messages to the edit-bets module
 * and to DataRegistry's data source, and reports card events to a CardStackListener delegate.
 * createChildren makes this object its own event delegate, installs FullscreenChromeClient and
 * registers with VideoBetManager, all before the base class builds its children. Text messages go
 * through onMessage and binary payloads through onData. FullscreenChromeClient puts full-screen
 * page content in the activity window with a close button on top, moves that button when the
 * orientation changes, and answers page permission requests.
 */
package com.calbeza.cardstack

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.JsMethodRegistry
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.TweenAnimation
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.ViewEventListener
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.gen6.ui.after
import com.calbeza.mainmodule.FooterWebViewHost
import com.calbeza.videobetmodule.VideoBetDelegate
import com.calbeza.videobetmodule.VideoBetManager

class BetslipWebView(context: Context) : WebViewContainer(context), FooterWebViewHost, ViewEventListener, PopupComponent,
    VideoBetDelegate {

    /**
     * Kept as a field so onConfigurationChanged reaches the same client that created the close
     * button.
     */
    private val chromeClient = FullscreenChromeClient(context)

    /**
     * Receives the card callbacks below; while it is null, every one of them is skipped.
     */
    internal var delegate: CardStackListener? = null

    override var footer: ValidatedLayout? = null
        set(value) {
            // attachFooter runs before the backing field changes, so during that call footer still
            // returns the previous value; assigning null attaches nothing and only clears the
            // field.
            value?.let { attachFooter(it) }
            field = value
        }

    override var oldWebviewHeight = 0

    override var footerHeight: Float = 0f

    override var screenResized: Boolean = false

    override fun createChildren() {
        // This view hears its own page's events (edit bets, bet slip pairs, page loads). The chrome
        // client is installed before super.createChildren.
        addDelegate(this)

        webview.setWebChromeClient(chromeClient)

        // This object is passed as all three arguments; as VideoBetDelegate it receives
        // onVideoBetOpened and onVideoBetClosed.
        VideoBetManager.register(this, this, this)

        super.createChildren()
    }

    /**
     * Type-specific work runs first. Then every message, whatever its type, goes to the data
     * source's addPair under the event's name; with no data source the pair is dropped.
     */
    override fun onMessage(type: NativeEvent, message: String) {
        when(type) {
            NativeEvent.EditBetsState -> {
                DataRegistry.dataSource?.editBetsModule?.setText(message)
                // Once the edit-bets text is set, the page function registered for EditBetslipShow
                // is called with no arguments and its result is ignored.
                evaluateScript("${JsMethodRegistry.findMethodName(NativeCallback.EditBetslipShow)}()", null)
            }
            NativeEvent.Cheese -> {
                // For Cheese, this view joins the edit-bets module's listeners and then runs the
                // message text itself as page script.
                DataRegistry.dataSource?.editBetsModule?.addListener(this)
                evaluateScript(message, null)
            }
            else -> { }
        }

        DataRegistry.dataSource?.addPair(type.eventName, message)
    }

    override fun onData(type: NativeEvent, data: ByteArray) {
        when(type) {
            // BetslipPosition payloads are accepted and dropped.
            NativeEvent.BetslipPosition -> { }
            NativeEvent.EditBetsPosition -> DataRegistry.dataSource?.editBetsModule?.setData(data)
            else -> { }
        }

        when(type) {
            NativeEvent.Cheese, NativeEvent.OpenExternalCard -> {
                // The bytes are not read for these two types; only the delegate is told the card
                // closed.
                delegate?.onCardClosed()
            }
            else -> { }
        }
    }

    override var height: Float
        get() = super.height
        set(value) {
            // Every height assignment is stored by the base class first and then followed by
            // refreshLayout.
            super.height = value
            refreshLayout()
        }

    override fun onCleared() {
        delegate?.onCardResized()
    }

    override val showAnimation: TweenAnimation
        get() = super.showAnimation

    override val hideAnimation: TweenAnimation
        get() = super.hideAnimation

    override fun onVideoBetOpened() {
        delegate?.onCardHidden()
    }

    override fun onDestroy() {
        // The delegate is notified before the base class tears down.
        delegate?.onCardRefreshed()
        super.onDestroy()
    }

    override fun onVideoBetClosed() {
        delegate?.onCardOpened()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Only the chrome client handles configuration changes; the base implementation is not
        // called here.
        chromeClient.handleOrientationChange(newConfig)
    }

    /**
     * The context must be an Activity, because showing and hiding cast it directly and would throw
     * ClassCastException otherwise.
     */
    class FullscreenChromeClient(val context: Context): WebChromeClient() {

        var customView: View? = null
        /**
         * Both are set in onShowCustomView. A non-null closeButton is what lets
         * handleOrientationChange schedule a move.
         */
        var closeButton: BitmapView? = null

        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
            val activity = context as Activity
            // Sensor orientation lets full-screen content rotate; onHideCustomView locks the
            // activity back to portrait.
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            val button = BitmapView(context).also {
                it.name = "mainmodule/close_button.png"
                it.resizeBitmap(21f, 21f)
                // x is the view's pixel width divided by density, minus 30. Example: a 1080 px
                // view at density 3 gives 360 - 30 = 330. A view not yet laid out has width 0,
                // which gives -30.
                it.x = (view?.width?.toFloat() ?: 0f) / ValidatedLayout.density - 30f
                it.y = 50f
                // A tap reports the custom view as hidden through the page's callback.
                it.tapHandler = CustomViewHiddenListener(callback)
                it.onAttachedToParent()
            }

            closeButton = button
            customView = view
            activity.window.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // The view is added before the button, so the button draws on top; both fill the
            // window.
            activity.window.addContentView(button, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

            // Reposition once the custom view has been laid out
            after(0.01f) {
                closeButton?.x = (view?.width?.toFloat() ?: 0f) / ValidatedLayout.density - 30f
                closeButton?.y = 50f
            }
        }

        fun handleOrientationChange(newConfig: Configuration) {
            val button = closeButton
            if (button != null) {
                // The move runs 0.5 later with the new configuration's screenWidthDp. Examples:
                // 800 dp in landscape puts x at 750, and 360 dp in portrait puts it at 330.
                val offset = if ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 50f else 30f
                after(0.5f, CloseButtonResizer(button, newConfig, offset))
            }
        }

        @SuppressLint("SourceLockedOrientationActivity")
        override fun onHideCustomView() {
            val activity = context as Activity
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            (customView?.parent as? ViewGroup)?.removeView(customView)
            ((closeButton as? ViewGroup)?.parent as? ViewGroup)?.removeView(closeButton)
        }

        /**
         * A null request or a null resource list goes to the default handling.
         */
        override fun onPermissionRequest(request: PermissionRequest?) {
            val resources = request?.resources
            if(resources == null) {
                super.onPermissionRequest(request)
                return
            }

            // Requests that include protected media (DRM) playback are granted
            for (resource in resources) {
                if (PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID == resource) {
                    // Only protected media is granted when it is requested; other entries are not.
                    // Otherwise default handling applies.
                    request?.grant(arrayOf(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID))
                    return
                }
            }
            // Reached only when no entry is protected media.
            super.onPermissionRequest(request)
        }

        /**
         * Adapts a tap event to the page's callback; with a null callback a tap does nothing.
         */
        class CustomViewHiddenListener(private val callback: CustomViewCallback?): (TapEvent) -> Unit {
            override fun invoke(event: TapEvent) {
                callback?.onCustomViewHidden()
            }
        }

        /**
         * Captures its values when scheduled, so each orientation change schedules its own resizer
         * with that change's configuration.
         */
        class CloseButtonResizer(private val button: BitmapView, private val configuration: Configuration, private val offset: Float): () -> Unit {
            override fun invoke() {
                button.x = configuration.screenWidthDp.toFloat() - offset
                button.y = 50f
                // The same 21 by 21 size as when the button was created.
                button.resizeBitmap(21f, 21f)

            }
        }
    }

    override fun onReset() {
        super.onReset()
    }

    /**
     * Empties the page, as the A-Z menu does when it closes its web view.
     */
    fun clearContent() {
        loadFullUrl("about:blank")
    }

    fun sendPreloadSubscriptions(topicList: String) {
        // The page function for PreloadSubscriptions is called with topicList inserted verbatim
        // inside one double-quoted string argument.
        evaluateScript("${JsMethodRegistry.findMethodName(NativeCallback.PreloadSubscriptions)}(\"$topicList\")", null)
    }

    override fun onFinished() {
        super.onFinished()
    }

    override fun onStatusChanged(url: String, previousURL: String) {
        // Passes the current and previous URL straight to the delegate.
        delegate?.onCardParamsChanged(url, previousURL)
    }

    override fun createOnDrawCallback(): () -> Unit =
        super.createOnDrawCallback()

    override fun refreshLayout() {
        super.refreshLayout()
    }

    override fun footerHeightChanged(isOpen: Boolean) {
        super.footerHeightChanged(isOpen)
    }

    override fun onVisibilityChanged(isVisibile: Boolean) {
        // The qualifier calls ViewEventListener's own implementation.
        super<ViewEventListener>.onVisibilityChanged(isVisibile)
    }

    override val transitionType: PopupManager.PopupPosition
        get() = super.transitionType

    override fun show() {
        super.show()
    }

    override fun hide() {
        super.hide()
    }
}
