/*
 * Connects page script to the push data feed. Script posts subscribe requests as JSON that name a
 * callback and comma-separated topics, and each topic is subscribed through the request handler.
 * Raw and push messages, initial topic info and language times are then sent back by calling that
 * callback with a message type, a topic and a payload. The bridge registers with the request
 * handler and util when constructed and holds the web view weakly. Every entry point returns early
 * if the web view is gone or suspended.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.data.DataDelegate
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.PageTopicManager
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.net.MessageType
import com.calbeza.gen6.net.TransportMessage
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.JsMessageReceiver
import com.calbeza.gen6.ui.JsMethodRegistry
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.gen6.util.LanguageSelectionListener
import java.lang.ref.WeakReference

internal class PushSubscriptionBridge(webView: WebViewContainer) : JsMessageReceiver, DataDelegate,
    LanguageSelectionListener {
    /**
     * Starts as the registered PrivateSubscribe method name and is replaced by the callback named
     * in each subscribe request, so later pushes go to the latest one.
     */
    private var callbackName =
        JsMethodRegistry.findMethodName(NativeCallback.PrivateSubscribe)

    /**
     * Weak, so the registrations made in init do not keep the web view alive through this bridge.
     */
    private val webViewRef = WeakReference(webView)

    init {
        DataRegistry.requestHandler.addDelegate(this)
        DataRegistry.util.addDelegate(this)
    }

    override fun onRawMessage(message: TransportMessage) {
        val webView: WebViewContainer? = webViewRef.get()
        if ((webView == null) || webView.suspended) {
            return
        }

        // The payload is decoded as UTF-8 and escaped for a double-quoted JS string. Backslashes
        // are handled first so the ones added by later steps are not doubled; a payload of a"b
        // plus a newline becomes a\"b\n.
        val escapedPayload = message.payload.toString(Charsets.UTF_8)
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
        // Calls the script callback with the message type's raw value, the topic and the escaped
        // payload.
        webView.evaluateScript("$callbackName(\"${message.messageType.rawValue}\", \"${message.topic}\", \"${escapedPayload}\")")
    }

    override fun onPushMessage(message: TransportMessage) {
        val webView: WebViewContainer? = webViewRef.get()
        if ((webView == null) ||  webView.suspended) {
            return
        }

        // Push messages are escaped and forwarded the same way as raw messages.
        val escapedPayload = message.payload.toString(Charsets.UTF_8)
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
        webView.evaluateScript("$callbackName(\"${message.messageType.rawValue}\", \"${message.topic}\", \"${escapedPayload}\")")
    }

    override fun onInfo(info: AttributeSet) {
        val webView: WebViewContainer? = webViewRef.get()
        if ((webView == null) ||  webView.suspended) {
            return
        }

        // A message is sent only when the info carries an initial topic value. That value goes
        // inside a fixed-format payload under the INITIAL_TOPIC_LOAD type with topic EMPTY, and
        // the elvis fallback keeps the inserted text non-null.
        if (info.getString(HashedValue.initialTopicKey) != null) {
            webView.evaluateScript("$callbackName(\"${MessageType.INITIAL_TOPIC_LOAD.rawValue}\",\"EMPTY\",\"F|IN;EM=1;TO=${info.getString(HashedValue.initialTopicKey) ?: "EMPTY"};|\")")
        }
    }

    @Suppress("TooGenericExceptionCaught")
    override fun postMessage(message: String) {
        val webView: WebViewContainer? = webViewRef.get()
        if ((webView == null) || webView.suspended) {
            return
        }

        // Only JSON syntax errors are caught; a bad message is traced and ignored, and
        // callbackName stays unchanged.
        val objectMessage: PrivatePushSubscribePayload = try {
            GsonHolder.gson.fromJson(message, PrivatePushSubscribePayload::class.java)
        } catch (e: com.google.gson.JsonSyntaxException) {
            ErrorReporter.trace("Could not decode message $message in ${NativeEvent.PrivatePushSubscribe.eventName} call")
            return
        }

        // The callback changes before subscribing, so stem replies and all later pushes use the
        // new name.
        callbackName = objectMessage.callback


        val topics = objectMessage.topic.split(",")
        topics.forEach { topic ->
            val stem = DataRegistry.stemStore.getStem(topic)
            if (stem != null) {
                DataRegistry.requestHandler.subscribe(topic) {
                    webView.evaluateScript("$callbackName(\"${MessageType.INITIAL_TOPIC_LOAD.rawValue}\", \"$topic\", \"${stem.encode()}\")")
                }
            } else {
                DataRegistry.requestHandler.subscribe(topic) { }
            }
        }
    }

    override fun onLanguageSelected(time: String) {
        val webView: WebViewContainer? = webViewRef.get()
        if ((webView == null) || (webView.suspended)) {
            return
        }

        // Passes the selected time to the callback as a DELTA on the __time topic, inside a
        // fixed-format payload.
        webView.evaluateScript("$callbackName(\"${MessageType.DELTA.rawValue}\",\"__time\",\"F|IN;TI=$time;UF=55;|\")")
    }

    /**
     * A cancelled selection sends nothing.
     */
    override fun onSelectionCancelled() {}
}
