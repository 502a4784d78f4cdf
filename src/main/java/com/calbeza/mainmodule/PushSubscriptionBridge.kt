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
    private var callbackName =
        JsMethodRegistry.findMethodName(NativeCallback.PrivateSubscribe)

    private val webViewRef = WeakReference(webView)

    init {
        DataRegistry.requestHandler.addDelegate(this)
        DataRegistry.util.addListener(this)
    }

    override fun onRawMessage(message: TransportMessage) {
        val webView: WebViewContainer? = webViewRef.get()
        if ((webView == null) || webView.suspended) {
            return
        }

        val escapedPayload = message.payload.toString(Charsets.UTF_8)
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
        webView.executeJavaScript("$callbackName(\"${message.messageType.code}\", \"${message.topic}\", \"${escapedPayload}\")")
    }

    override fun onPushMessage(message: TransportMessage) {
        val webView: WebViewContainer? = webViewRef.get()
        if ((webView == null) ||  webView.suspended) {
            return
        }

        val escapedPayload = message.payload.toString(Charsets.UTF_8)
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
        webView.executeJavaScript("$callbackName(\"${message.messageType.code}\", \"${message.topic}\", \"${escapedPayload}\")")
    }

    override fun onInfo(info: AttributeSet) {
        val webView: WebViewContainer? = webViewRef.get()
        if ((webView == null) ||  webView.suspended) {
            return
        }

        if (info.attribute(HashedValue.initialTopicKey) != null) {
            webView.executeJavaScript("$callbackName(\"${MessageType.INITIAL_TOPIC_LOAD.code}\",\"EMPTY\",\"F|IN;EM=1;TO=${info.attribute(HashedValue.initialTopicKey) ?: "EMPTY"};|\")")
        }
    }

    @Suppress("TooGenericExceptionCaught")
    override fun postMessage(message: String) {
        val webView: WebViewContainer? = webViewRef.get()
        if ((webView == null) || webView.suspended) {
            return
        }

        val objectMessage: PrivatePushSubscribePayload = try {
            GsonHolder.gson.fromJson(message, PrivatePushSubscribePayload::class.java)
        } catch (e: com.google.gson.n_2) {
            ErrorReporter.report("Could not decode message $message in ${NativeEvent.PrivatePushSubscribe.messageName} call")
            return
        }

        callbackName = objectMessage.callback


        val topics = objectMessage.topic.split(",")
        topics.forEach { topic ->
            val stem = DataRegistry.stem.lookup(topic)
            if (stem != null) {
                PageTopicManager.subscribe(DataRegistry.requestHandler, topic) {
                    webView.executeJavaScript("$callbackName(\"${MessageType.INITIAL_TOPIC_LOAD.code.code}\", \"$topic\", \"${stem.serialize()}\")")
                }
            } else {
                PageTopicManager.subscribe(DataRegistry.requestHandler, topic) { }
            }
        }
    }

    override fun onLanguageSelected(time: String) {
        val webView: WebViewContainer? = webViewRef.get()
        if ((webView == null) || (webView.suspended)) {
            return
        }

        webView.executeJavaScript("$callbackName(\"${MessageType.DELTA.code.code}\",\"__time\",\"F|IN;TI=$time;UF=55;|\")")
    }

    override fun onReset() {}
}
