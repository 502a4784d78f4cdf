/*
 * Routes native events from webviews to TwilioFacade and reports call state back by running
 * JavaScript in every registered webview. addWebview makes the bridge a container's delegate, so
 * that container's events reach onData. onData sends each event type to a handler, which decodes a
 * JSON payload where it needs one. Script function names come from JsMethodRegistry for a
 * NativeCallback. The facade listener set at construction sends TwilioDisconnected to every
 * webview.
 */
package com.calbeza.twiliomodule

import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.JsMethodRegistry
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.ViewEventListener
import com.calbeza.gen6.ui.WebViewContainer
import com.google.gson.Gson

class TwilioBridge : ViewEventListener {

    /**
     * Every script goes to each container in this list, so a container added twice runs each
     * script twice.
     */
    private val webviews = ArrayList<WebViewContainer>()

    init {
        val facade = TwilioFacade.getInstance()
        facade.setListener {
            webviews.forEach {webview ->
                webview.evaluateScript("${JsMethodRegistry.findMethodName(NativeCallback.TwilioDisconnected)}()")
            }
        }
    }

    companion object {
        /**
         * Created eagerly with the companion, so the facade listener is in place before any
         * webview registers.
         */
        val instance = TwilioBridge()

        fun notifyAudioChange() {
            // With no webview registered nothing is released; otherwise the call manager's sound
            // controller is released.
            if (TwilioBridge.instance.webviews.isEmpty()) {
                return
            }

            TwilioCallManager.instance.audioController?.release()
        }
    }

    private fun handleCall(data: ByteArray) {
        // A decode failure is traced and becomes a null payload, which falls through to the
        // missing-number branch below.
        val payload = try {
            Gson().fromJson(String(data, Charsets.UTF_8), BetcallPayload::class.java)
        } catch (e: Exception) {
            ErrorReporter.trace("Failed to decode ${"BetcallPayload"} - ${e.message}")
            null
        }
        // Number and token are both required before connecting; the facade's result selects
        // TwilioConnected when isOk is true, else TwilioDisconnected.
        if (payload?.number != null) {
            if(payload?.token != null) {
                val facade = com.calbeza.twiliomodule.TwilioFacade.getInstance()

                facade.connect(payload.number ?: "", payload.token ?: "") {value ->
                    webviews.forEach {webview ->
                        webview.evaluateScript("${JsMethodRegistry.findMethodName(if (value.isOk) NativeCallback.TwilioConnected else NativeCallback.TwilioDisconnected)}()")
                    }
                }

            } else {
                ErrorReporter.trace("BetCall call failed, unable to parse client request", payload?.token ?: "Missing Token")
            }
            } else {
                // The access token itself is never sent to the error report
                ErrorReporter.trace(
                    "BetCall call failed, unable to parse client request",
                    if (payload?.token != null) "Token present" else "Missing Token"
                )
            }
    }

    private fun handleEndCall() {
        val facade = com.calbeza.twiliomodule.TwilioFacade.getInstance()
        facade.hangUp { }
        // Webviews are told the call ended at once, without waiting for hangUp to call back.
        webviews.forEach {webview ->
            webview.evaluateScript("${JsMethodRegistry.findMethodName(NativeCallback.TwilioDisconnected)}()")
        }
    }

    private fun handleSpeakerQuery(data: ByteArray) {
        // Unlike handleCall, a decode failure here returns without notifying any webview.
        val payload = try {
            Gson().fromJson(String(data, Charsets.UTF_8), BetcallPayload::class.java)
        } catch (e: Exception) {
            ErrorReporter.trace("Failed to decode ${"BetcallPayload"} - ${e.message}")
            null
        } ?: return

        val facade = com.calbeza.twiliomodule.TwilioFacade.getInstance()
        // The payload's callback name is called in each webview with the availability value as its
        // argument.
        facade.checkAvailability {value ->
            webviews.forEach {webview ->
                webview.evaluateScript("${payload.callback ?: ""}(${value})")
            }
        }
    }

    // Implementing interface for when executing native methods

    override fun onData(type: NativeEvent, data: ByteArray) {
        when(type) {
            NativeEvent.BetCallCall -> {
                handleCall(data)
            }

            NativeEvent.BetCallEndCall -> {
                handleEndCall()
            }

            NativeEvent.BetCallIsSpeakerOn -> {
                handleSpeakerQuery(data)
            }

            NativeEvent.BetCallToggleSpeaker -> {
                val facade = com.calbeza.twiliomodule.TwilioFacade.getInstance()
                facade.release()
            }

            else -> {}
        }
    }

    // Manipulating the webviews list

    fun addWebview(container: WebViewContainer) {
        webviews.add(container)
        container.addDelegate(this)
    }
}
