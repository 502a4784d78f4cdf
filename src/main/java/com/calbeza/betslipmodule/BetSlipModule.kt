/*
 * Hosts the betslip web view in a full-width container that slides down from its resting position
 * to hide and slides back up to show. It also tracks, for each navigation tab, whether the betslip
 * should be visible there. Messages and binary data from the betslip page arrive in onMessage and
 * onData. Bet additions are stored so they can be replayed into a second attached web view, and
 * position data sets the height used for touch handling and for the slide distance. clearBets
 * starts a hide tween and dismiss starts a show tween; the hiding and showing flags, savedHeight
 * and yPosition are shared between them and setY.
 */
package com.calbeza.betslipmodule

import android.content.Context
import android.view.MotionEvent
import backpress.ViewStateListener
import backpress.ViewStateRegistry
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.EditBetsHost
import com.calbeza.gen6.data.SportsConfig
import com.calbeza.gen6.data.SportsConfigDelegate
import com.calbeza.gen6.data.Viewable
import com.calbeza.gen6.navigation.NavigationContent
import com.calbeza.gen6.navigation.NavigationListener
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.JsMethodRegistry
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.TweenAnimation
import com.calbeza.gen6.ui.ViewEventListener
import com.calbeza.mainmodule.escapeJsString
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.util.BoolPreferenceKey
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.videobetmodule.VideoBetDelegate
import com.calbeza.videobetmodule.VideoBetManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Timer
import java.util.TimerTask

class BetSlipModule(context: Context) : LayoutContainer(context), EditBetsHost, ViewEventListener, NavigationListener,
    SportsConfigDelegate, ViewStateListener, PopupComponent, VideoBetDelegate {
    override var webView: WebViewContainer = WebViewContainer(context)
    override var editBetsModule: Viewable? = null

    /**
     * Whether the betslip should be shown on each tab; clearBets writes false and dismiss writes
     * true for the current content.
     */
    private val visibilityMap = mutableMapOf(
        NavigationContent.HOME to true,
        NavigationContent.INPLAY to true,
        NavigationContent.MYBETS to true,
        NavigationContent.SEARCH to true,
        NavigationContent.SPORTS to true
    )
    /**
     * Every bet-added payload from the betslip page, in arrival order and with duplicates;
     * attachWebView replays them, and a removal drops each equal entry.
     */
    private val betAddedMessages = ArrayList<String>()

    private var attachedWebView: WebViewContainer? = null
    /**
     * Height of the visible betslip as reported by the page; 0 when unknown or when no bets
     * remain.
     */
    private var betslipHeight = 0f
    /**
     * Slide distance captured when a hide starts, so a later height report does not change the
     * offset used to show the betslip again.
     */
    private var savedHeight = 0f
    /**
     * Resting top of the container when shown; both tweens set y relative to it.
     */
    private var yPosition = 0f
    private var animation: TweenAnimation? = null
    /**
     * True from the start of a hide until a show tween completes; showing is true only while that
     * show tween runs, which lets clearBets interrupt it.
     */
    private var hiding = false
    private var showing = false
    /**
     * Single waiting whenReady callback; a second call replaces it.
     */
    private var pendingCallback: (() -> Unit)? = null
    /**
     * Delayed show or hide from onContentChanged; each newer switch cancels it, and so does any
     * direct clearBets or dismiss.
     */
    private var hideTimerTask: TimerTask? = null
    private val hideTimer = Timer()
    private var mainModule: VideoBetDelegate? = null
    private var parentContainer: LayoutContainer? = null
    /**
     * Last expanded state reported by the page; decides whether back presses are consumed.
     */
    private var expanded = false

    fun setMainModule(mainModule: VideoBetDelegate) {
        this.mainModule = mainModule
    }

    override fun createChildren() {
        percentWidth = WidthFraction.Full.value

        includeInLayout = false
        setContentDescription("bsm")

        Navigator.addListener(this)
        webView.percentWidth = WidthFraction.Full.value
        webView.suspended = false
        // Registering as a delegate routes the page's messages and data to onMessage and onData.
        webView.addDelegate(this)
        VideoBetManager.register(webView, this, this)
        webView.setBetslip(true)

        appendChild(webView)
        webView.setContentDescription("bwv")

        // Load the betslip page now if the config is ready, otherwise once it has been parsed
        if (DataRegistry.sportsConfig.parsed) {
            webView.loadHash("/BS/")
        } else {
            DataRegistry.sportsConfig.addDelegate(this)
        }
    }

    /**
     * Claims a touch only in the bottom strip covered by the betslip, and never while hiding or
     * when no height is known. With height 800 and betslipHeight 120, points from y 680 down to
     * the bottom pass and y 679 does not.
     */
    override fun isTouchPassable(point: Point2, event: MotionEvent?): Boolean {
        if (betslipHeight <= 0f || point.y < height - betslipHeight || hiding) {
            return false
        }
        return true
    }

    override fun whenReady(callback: () -> Unit) {
        // Reloads the page. The callback runs at once if no height is known; otherwise it waits
        // for the next BetslipPosition data, which runs and clears it.
        webView.reload()
        if (betslipHeight == 0f) {
            callback.invoke()
        } else {
            pendingCallback = callback
        }
    }

    override fun addPair(type: String, message: String) {
        if (type == NativeEvent.BetslipAddBet.eventName) {
            // The payload is escaped so it stays inside the double-quoted JS argument.
            webView.evaluateScript("${JsMethodRegistry.findMethodName(NativeCallback.BetslipWebView_BetslipBetAdded)}(\"${escapeJsString(message)}\")")
        } else if (type == NativeEvent.BetslipRemoveBet.eventName) {
            webView.evaluateScript("${JsMethodRegistry.findMethodName(NativeCallback.BetslipWebView_BetslipBetRemoved)}(\"${escapeJsString(message)}\")")
        } else if (type == NativeEvent.BetslipRemoveAllBets.eventName) {
            webView.evaluateScript("${JsMethodRegistry.findMethodName(NativeCallback.BetslipWebView_BetslipRemoveAllBets)}(\"${escapeJsString(message)}\")")
        } else if (type == NativeEvent.BetslipShow.eventName) {
            // A show request cancels an unfinished hide tween before dismiss starts the show
            // tween.
            if (animation != null && !animation!!.isFinished && hiding) {
                animation?.cancel()
                animation = null
            }
            dismiss()
        } else if (type == NativeEvent.BetslipHide.eventName) {
            if (animation != null && !hiding) {
                animation?.cancel()
                animation = null
            }
            clearBets()
        } else {
            return
        }
    }

    override fun onNavigated(pageData: String, flags: Int?) {
    }

    override fun onContentChanged(to: NavigationContent) {
        // Only the latest switch counts: a switch within 500 ms cancels the task scheduled by the
        // previous one.
        hideTimerTask?.cancel()
        // The betslip is hidden or shown shortly after the switch, on the main thread
        val timerTask = if (visibilityMap[to] == false) {
            object : TimerTask() {
                override fun run() {
                    // TimerTask.run executes on the Timer's own background thread, hence the hop
                    // to the main dispatcher.
                    CoroutineScope(Dispatchers.Main).launch {
                        clearBets()
                    }
                }
            }
        } else  {
            object : TimerTask() {
                override fun run() {
                    CoroutineScope(Dispatchers.Main).launch {
                        dismiss()
                    }
                }
            }
        }
        hideTimer.schedule(timerTask, 500L)
        hideTimerTask = timerTask
    }

    override fun onMessage(type: NativeEvent, message: String) {
        when (type) {
            NativeEvent.BetslipWebView_BetslipBetAdded -> {
                // Recorded even when no web view is attached, so attachWebView can replay it
                // later.
                betAddedMessages.add(message)
                attachedWebView
                    ?.evaluateScript("${JsMethodRegistry.findMethodName(NativeCallback.BetslipBetAdded)}(\"${escapeJsString(message)}\")")
                    ?: return
            }

            NativeEvent.BetslipWebView_BetslipBetRemoved -> {
                // Removes every stored copy equal to the payload, not just the first.
                betAddedMessages.removeAll(EqualsStringPredicate(message)::test)
                attachedWebView?.evaluateScript("${JsMethodRegistry.findMethodName(NativeCallback.BetslipBetRemoved)}(\"${escapeJsString(message)}\")")
                // With no bets left the height drops to 0, which stops isTouchPassable from
                // claiming touches and lets whenReady call back at once.
                if (betAddedMessages.size == 0) {
                    betslipHeight = 0f
                }
            }

            NativeEvent.BetslipWebView_DisableCloseFullscreenButton -> {
                // These fullscreen and streaming events are forwarded to the attached web view
                // with an empty template-literal argument; with no view attached they are dropped.
                attachedWebView?.evaluateScript("${NativeCallback.StreamingDisableCloseFullscreenButton.callbackName}(``)")
                    ?: return
            }

            NativeEvent.BetslipWebView_EnableCloseFullscreenButton -> {
                attachedWebView?.evaluateScript("${NativeCallback.StreamingEnableCloseFullscreenButton.callbackName}(``)")
                    ?: return
            }

            NativeEvent.BetslipWebView_ShowStreamingMarkets -> {
                attachedWebView?.evaluateScript("${NativeCallback.StreamingShowStreamingMarkets.callbackName}(``)") ?: return
            }

            NativeEvent.BetslipWebView_HideStreamingMarkets -> {
                attachedWebView?.evaluateScript("${NativeCallback.StreamingHideStreamingMarkets.callbackName}(``)") ?: return
            }

            else -> return
        }
    }

    override fun onData(type: NativeEvent, data: ByteArray) {
        when (type) {
            NativeEvent.BetslipWebView_BetslipPosition -> {
                // Values are read with getString, which also accepts JSON numbers, and then
                // parsed; an unparsable value becomes null. Width and x are only checked for
                // presence.
                val jObject = JSONObject(String(data))
                var height: Float? = null
                var width: Float? = null
                var x: Float? = null
                for (i in jObject.keys()) {
                    when (i) {
                        "height" -> {
                            height = jObject.getString(i).toFloatOrNull()
                        }

                        "width" -> {
                            width = jObject.getString(i).toFloatOrNull()
                        }

                        "x" -> {
                            x = jObject.getString(i).toFloatOrNull()
                        }
                    }
                }
                // A missing or bad field is traced, but the height is still applied, as 0 when it
                // is missing.
                if (height == null || width == null || x == null) {
                    ErrorReporter.trace(
                        "Failed to decode BetSlipPosition",
                        String(data)
                    )
                }
                betslipHeight = height ?: 0f
                // Runs the callback stored by whenReady once and clears it.
                pendingCallback?.invoke()
                pendingCallback = null
            }

            NativeEvent.BetslipWebView_BetslipState -> {
                val jObject = JSONObject(String(data))
                var betslipExpanded: Boolean? = null
                for (i in jObject.keys()) {
                    when (i) {
                        "betslipStateExpanded" -> {
                            // toBoolean gives true only for the text true, in any letter case;
                            // anything else gives false.
                            betslipExpanded = jObject.getString(i).toBoolean()
                        }
                    }
                }
                // A missing key keeps the previous expanded value, and the registration below
                // still follows that value.
                if (betslipExpanded != null) {
                    expanded = betslipExpanded
                } else {
                    ErrorReporter.trace(
                        "Failed to decode BetSlipState",
                        String(data)
                    )
                }
                // Registered only while expanded, so onBackPressed is only asked then.
                if (!expanded) {
                    ViewStateRegistry.unregister(this)
                } else {
                    ViewStateRegistry.register(this)
                }
            }

            NativeEvent.BetslipSkipConfirm_ValueChanged -> {
                val jObject = JSONObject(String(data))
                var enabled: Boolean? = null
                for (i in jObject.keys()) {
                    when (i) {
                        "enabled" -> {
                            enabled = jObject.getString(i).toBoolean()
                        }
                    }
                }
                // A payload without the enabled key stores false.
                UserPreferences.putBooleanPref(BoolPreferenceKey.SKIP_CONFIRM_BET_ENABLED, enabled ?: false)
            }

            else -> return
        }
    }

    override fun clearBets() {
        // The current tab is marked hidden and any pending tab-switch task is cancelled, even when
        // no new tween starts.
        visibilityMap[Navigator.instance.currentContent] = false
        hideTimerTask?.cancel()
        // Returns when the betslip is already hidden or mid-hide; a running show (hiding and
        // showing both true) is interrupted and hidden again.
        if (hiding && !showing) {
            return
        }
        savedHeight = betslipHeight
        InfoReporter.log(LogGroup.BET_SLIP_ENTRY, "Hiding betslip")
        animation?.cancel()
        // Moves y from yPosition down by savedHeight, for example from 680 to 800 for a height of
        // 120. This tween is never cleared, so animation stays non-null while hidden and setY
        // keeps yPosition fixed.
        animation = tween(
            {
                y = savedHeight * it + yPosition
            },
            ZeroFloatSupplierA,
            OneFloatSupplierA,
            0.2f,
            Easings3.easeInOutCubic
        )
        hiding = true
        showing = false
    }

    override fun dismiss() {
        // The current tab is marked visible even when the betslip is already shown.
        visibilityMap[Navigator.instance.currentContent] = true
        hideTimerTask?.cancel()
        if (!hiding) {
            return
        }
        InfoReporter.log(LogGroup.BET_SLIP_ENTRY, "Showing betslip")
        animation?.cancel()
        showing = true
        // Runs the offset from 1 back to 0, returning y to yPosition; only completion clears
        // animation and both flags.
        animation = tween(
            {
                y = savedHeight * it + yPosition
            },
            OneFloatSupplierB,
            ZeroFloatSupplierB,
            0.2f,
            Easings3.easeInOutCubic
        ).onComplete {
            animation = null
            hiding = false
            showing = false
        }
    }

    override fun onConfigParsed(flashVars: SportsConfig) {
        // Removing the delegate first means this callback loads the page only once.
        DataRegistry.sportsConfig.removeDelegate(this)
        webView.loadHash("/BS/")
    }

    override fun onVideoBetOpened() {
        // Opening is forwarded later through the validator, while closing below is forwarded at
        // once.
        DataRegistry.validator.invokeLater {
            mainModule?.onVideoBetOpened()
        }
    }

    override fun onVideoBetClosed() {
        mainModule?.onVideoBetClosed()
    }

    override fun onBackPressed(): Boolean {
        if (!expanded) {
            return false
        }

        // An expanded betslip is minimised by the page, and the back press is reported as handled.
        webView.evaluateScript("${JsMethodRegistry.findMethodName(NativeCallback.BetslipWebView_BetslipMinimise)}()")
        return true
    }

    override fun setY(y: Float) {
        super.setY(y)
        // While animating, the resting position is left unchanged
        if (animation != null) {
            return
        }
        // Outside a tween, a y set while hidden is stored minus savedHeight, so y 800 with
        // savedHeight 120 gives a resting top of 680.
        yPosition = if (hiding) y - savedHeight else y
    }

    override fun attachWebView(webView: WebViewContainer) {
        // onMessage forwards later bet and streaming messages to this view.
        attachedWebView = webView

        val methodName = JsMethodRegistry.findMethodName(NativeCallback.BetslipRemoveAll)
        val bmName = JsMethodRegistry.findMethodName(NativeCallback.BetslipBetAdded)

        // Clear the attached view, then replay every bet added so far
        webView.evaluateScript("$methodName()") { _, _ ->
            betAddedMessages.forEach {
                // The replay runs in the remove-all callback so that the clear cannot wipe the
                // replayed bets; each payload is escaped like the live ones.
                webView.evaluateScript("$bmName(\"${escapeJsString(it)}\")")
            }
        }
    }

    override fun onLayoutRequested() {
        super.onLayoutRequested()

        // Keeps the web view as tall as the container on every layout pass.
        webView.height = height
    }

    override var height: Float
        get() = super.height
        set(value) {
            // The web view is only resized when the height actually changes.
            if (super.height != value) {
                super.height = value
                webView.height = height
            }
        }

    override fun setSkipConfirmBet(enabled: Boolean) {
        // Updates the page and the stored preference together, so both agree.
        webView.evaluateScript("${JsMethodRegistry.findMethodName(NativeCallback.BetslipSkipConfirm_UpdateValue)}(${enabled})")
        UserPreferences.putBooleanPref(BoolPreferenceKey.SKIP_CONFIRM_BET_ENABLED, enabled)
    }
}

