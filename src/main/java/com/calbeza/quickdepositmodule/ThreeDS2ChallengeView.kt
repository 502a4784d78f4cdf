/*
 * Shows a full-screen popup with a hidden web view that loads a 3DS2 challenge page from the
 * members site. A nested message handler talks to that page in JSON and turns the states it
 * reports into DepositCallback calls on the view. The handler first waits for a READY message that
 * names a JavaScript callback, and only then sends the deposit details. The view fades itself in,
 * removes itself through PopupManager, and tears down the handler, web view and App observer when
 * it is detached.
 */
package com.calbeza.quickdepositmodule

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.JsMessageReceiver
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.gen6.ui.tween
import com.calbeza.sportsbook.App
import app.theme.ThemeColors
import com.google.gson.Gson
import java.net.URLEncoder

class ThreeDS2ChallengeView(context: Context,
                            private val delegate: QuickDepositDelegate2) :
    ValidatedLayout(context), PopupComponent,
    DepositCallback {

    private val webView = WebViewContainer(context)
    /**
     * These fields must be set before createChildren runs; if the GUID, cv2 or amount is empty, no
     * web view is set up.
     */
    internal var url: String = ""
    internal var membersHost: String = ""
    internal var threeDS2SecureGUID: String = ""
    internal var cv2: String = ""
    internal var depositAmount: String = ""

    override fun createChildren() {
        val urlToLoad = get3DS2ChallengeURL()

        // Only these three values are checked here; url is checked separately, inside
        // get3DS2ChallengeURL.
        if (threeDS2SecureGUID.isNotEmpty() &&
            cv2.isNotEmpty() &&
            depositAmount.isNotEmpty())
        {
            // The view and the web view start fully transparent and invisible, and stay that way
            // until onFailure fades them in.
            markTransparent()
            webView.apply {
                suspended = false
                backgroundColor = ThemeColors.transparent
                markTransparent()
                alpha = 0f
                visible = false
            }
            appendChild(webView)

            // The handler's callback is this view, so page states arrive at this view's
            // DepositCallback overrides.
            val messageReceiver =
                MembersMessageHandler(
                    delegate = this,
                    wv = webView,
                    threeDS2GUID = threeDS2SecureGUID,
                    cv2 = cv2,
                    depositAmount = depositAmount)

            // Messages tagged NativeEvent.Members go to the handler; onDetachedFromWindow
            // unregisters it.
            webView.registerMessageHandler(messageReceiver, NativeEvent.Members)
            // Keeps the view sized to the screen, with the web view pushed below the top inset: a
            // height of 800 with an inset of 24 gives a web view 776 high at y 24.
            App.addObserver(this) {
                width = it.screenWidth
                height = it.heightDp
                webView.apply {
                    width = this@ThreeDS2ChallengeView.width
                    height = this@ThreeDS2ChallengeView.height - it.topInset
                    y = it.topInset
                }
            }
            // The page loads only after the handler is registered, so messages it sends have a
            // receiver.
            webView.loadFullUrl(urlToLoad)
        }
        else {
            ErrorReporter.trace("Cannot create 3DS2 challenge because URL or GUID not set")
        }
    }

    private fun get3DS2ChallengeURL(): String {
        val baseUrl = url
        val url = URLEncoder.encode(baseUrl, "utf-8")
        if (url.isEmpty()){
            ErrorReporter.trace("Can't create 3DS challenge url as we're missing either our base URL or the members host", "3DSchallengeurl: ${this.url}, membershost: $membersHost")
        }
        return DataRegistry.config.domain.toHostWithScheme().replace("www", "members", false) + membersHost + url
    }

    override fun onSuccess() {
        PopupManager.removePopup(this)
        delegate.onDepositError()
    }

    override fun onFailure() {
        webView.visible = true

        // Fades in a black backdrop to alpha 0.4 and the web view to full opacity; both tweens
        // pass 0.2 as the duration argument.
        tween({ background = ArgbColor(0, it) }, { 0f }, { 0.4f }, 0.2f)
        tween({ webView.alpha = it }, { 0f }, { 1f }, 0.2f)
    }

    override fun onCancel() {
        PopupManager.removePopup(this)
        delegate.onDepositSuccess()
    }

    /**
     * Closes the popup without calling the delegate.
     */
    override fun onComplete() {
        PopupManager.removePopup(this)
    }

    /**
     * Undoes the setup from createChildren; these calls also run when that setup was skipped.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        webView.removeMessageHandler(NativeEvent.Members)
        webView.destroy()
        App.removeObserver(this)
    }

    /**
     * The setter repaints, so each tween step is drawn.
     */
    private var background = ArgbColor(0, 0f)
        set(value) {
            field = value
            invalidateGraphics()
        }

    /**
     * Moves the view up by its window offset so it covers the window from the top; a window y of
     * 50 gives y = -50.
     */
    override fun onLayoutRequested() {
        windowLocation.y.also {
            if (it != 0f) {
                y = -it
            }
        }
    }

    /**
     * Fills the whole area with the current backdrop colour.
     */
    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, background)
    }

    /**
     * Used to pass information to members back end.
     */
    class MembersMessageHandler(
        var delegate: DepositCallback,
        private val wv: WebViewContainer,
        private val threeDS2GUID: String,
        private val cv2: String,
        private val depositAmount: String
    ) :
        JsMessageReceiver {

        /**
         * Stays null until a READY message supplies a valid name; until then, messages are not
         * forwarded.
         */
        private var callbackName: String? = null

        /**
         * Accepts only plain or dotted identifiers such as "app.onMessage", so that evaluateScript
         * only ever runs a name called with the message.
         */
        private val callbackNamePattern = Regex("^[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*$")

        /**
         * Parses the message first. For READY, handleMessage stores the callback and re-enters
         * postMessage with the deposit request, which is forwarded; the outer call then also
         * forwards the original message.
         */
        override fun postMessage(message: String) {
            handleMessage(message)

            callbackName?.let {
                // The message becomes the call argument, so it must be a valid JavaScript
                // expression such as a JSON object.
                wv.evaluateScript("$it($message)")
            }?: kotlin.run {
                ErrorReporter.trace("Callback not set - can't post message to members")
            }
        }

        fun handleMessage(json: String?) {
            val jsonNotNull = json ?: ""
            val jsonByteArray = jsonNotNull.toByteArray()

            if (jsonNotNull.isNotEmpty() && jsonByteArray.isNotEmpty()) {

                // Any parsing exception is traced and the message is dropped.
                val response: MembersResponsePayload = try {
                    Gson().fromJson<MembersResponsePayload>(jsonNotNull, MembersResponsePayload::class.java)
                }
                catch (e: java.lang.Exception) {
                    ErrorReporter.trace("Failed to decode 3DSecure message", "JSON: $jsonNotNull, err: ${e.message}")
                    return
                }

                val data = response.message

                if (data == null) {
                    ErrorReporter.trace("Failed to convert 3DSecure message message to data", json ?: "N/A")
                }
                else {
                    // The message string is compared with enum names, so an unknown value is
                    // ignored.
                    if (data == QuickDepositState.READY.name) {
                        // A missing callback or an invalid name stops the handler before any
                        // deposit details are sent.
                        val callback = response.callback ?: run {
                            ErrorReporter.trace("Callback was not returned in the READY message from members");
                            return
                        }
                        if (!callbackNamePattern.matches(callback)) {
                            ErrorReporter.trace("Callback returned in the READY message from members is not a function name");
                            return
                        }
                        callbackName = callback

                        // Sends the tracking GUID, cv2, amount and platform id, all as JSON
                        // strings.
                        val message =
                            "{\"message\": \"${DepositStep.DEPOSIT.name}\"," +
                                    "\"trackingGuid\": \"$threeDS2GUID\", " +
                                    "\"cv2\":\"$cv2\", " +
                                    "\"amount\": \"$depositAmount\", " +
                                    "\"appPlatformId\": \"${DataRegistry.user.platformId}\"}"

                        postMessage(message)
                    } else if (data == QuickDepositState.CANCELLED.name) {
                        delegate.onComplete()
                    } else if (data == QuickDepositState.DEPOSIT_COMPLETE.name) {
                        // Only the exact string "true" counts as success; anything else, including
                        // null, takes the else branch.
                        if (response.success == "true") {
                            delegate.onCancel()
                        } else {
                            // Without an errorTitle, the trace is written and onSuccess is still
                            // called, so both paths close the popup.
                            val errorTitle = response.errorTitle ?: run {
                                ErrorReporter.trace("QuickDeposit 3DS2 - errorTitle missing in payload", jsonNotNull)
                                delegate.onSuccess()
                                return
                            }
                            InfoReporter.log(LogGroup.QUICK_DEPOSIT_ENTRY, errorTitle.toString())

                            delegate.onSuccess()
                        }
                    } else if (data == QuickDepositState.CHALLENGE.name) {
                        delegate.onFailure()
                    }
                }
            } else {
                // Reached for null or empty input.
                ErrorReporter.trace("Failed to convert 3DSecure message message to data", json ?: "N/A")
            }
        }
    }
}
