package com.calbeza.mainmodule

import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.DataDelegate
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.net.MessageType
import com.calbeza.gen6.net.TransportMessage
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.JsMessageReceiver
import com.calbeza.gen6.ui.JsMethodRegistry
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.gen6.util.LanguageSelectionListener
import com.google.gson.JsonSyntaxException
import java.lang.ref.WeakReference

/**
 * Bridges feed data to a web view.
 *
 * Topics requested through [NativeEvent.PublicPushSubscribe] are recorded with the delegate;
 * pushed messages whose topic the delegate allows are forwarded to the current JavaScript callback.
 */
class PublicSubscribeBridge(
    webView: WebViewContainer,
    private val delegate: SubscriptionDelegate
) : JsMessageReceiver, DataDelegate, LanguageSelectionListener {

    private val webViewRef = WeakReference(webView)

    /** Active push-subscribe callback name, updated on each subscribe call. */
    private var callbackName: String = JsMethodRegistry.findMethodName(NativeCallback.PublicSubscribe)

    init {
        DataRegistry.dispatcher.addDelegate(this)
        DataRegistry.util.addDelegate(this)
    }

    override fun postMessage(message: String) {
        val container = webViewRef.get() ?: return
        if (container.suspended) return

        val payload = try {
            GsonHolder.gson.fromJson(message, PublicPushSubscribePayload::class.java)
        } catch (e: JsonSyntaxException) {
            ErrorReporter.trace("Could not decode message $message in ${NativeEvent.PublicPushSubscribe.eventName} call")
            return
        }

        callbackName = payload.callback

        // Allow topics to subscribe to multiples
        payload.topic.split(",").forEach { topic ->
            // Track this topic as an active subscription
            delegate.onTopicSubscribed(topic)

            // Try to load from cache, action this regardless
            val topicStem = DataRegistry.stemStore.getStem(topic)
            if (topicStem == null) {
                DataRegistry.dispatcher.subscribe(
                    topic,
                    handler = NoOpCallback
                )
            } else {
                DataRegistry.dispatcher.subscribe(
                    topic,
                    handler = TopicLoadCallback(container, this, topic, topicStem)
                )
            }
        }
    }

    /** Raw (balance) messages are not forwarded to the page. */
    override fun onRawMessage(message: TransportMessage) {}

    override fun onPushMessage(message: TransportMessage) {
        val container = webViewRef.get() ?: return
        if (container.suspended) return

        if (delegate.isTopicAllowed(message.topic)) {
            // If a topic that was subscribed to by a module has received data,
            // send together with the message type of the received message
            val escaped = escapeJsString(message.payload.toString(Charsets.UTF_8))

            container.evaluateScript(
                "$callbackName(\"${message.messageType.rawValue}\", \"${escapeJsString(message.topic)}\", \"$escaped\")"
            )
        }
    }

    override fun onInfo(info: AttributeSet) {
        val container = webViewRef.get() ?: return
        if (container.suspended) return

        val attributeTopic = info.getString(HashedValue.topicKey) ?: ""
        val topicMatch = delegate.isTopicAllowed(attributeTopic)

        if (topicMatch) {
            val attributeWrapperTag = HashedValue.topicKey

            container.evaluateScript(
                "$callbackName(\"${MessageType.INITIAL_TOPIC_LOAD.rawValue}\",\"EMPTY\"," +
                "\"F|IN;EM=1;TO=${escapeJsString(info.getString(attributeWrapperTag) ?: "EMPTY")};|\")"
            )
        }
    }

    /**
     * Forwards the given time to the current callback as a delta message.
     */
    override fun onLanguageSelected(time: String) {
        val container = webViewRef.get() ?: return
        if (container.suspended) return
        container.evaluateScript(
            "$callbackName(\"${MessageType.DELTA.rawValue}\",\"__time\",\"F|IN;TI=${escapeJsString(time)};UF=55;|\")"
        )
    }

    override fun onSelectionCancelled() {}

    /** Hands the page the push connection id through its push-context callback. */
    fun sendConnectionId(connectionId: String) {
        val container = webViewRef.get() ?: return
        if (container.suspended) return
        container.evaluateScript(
            JsMethodRegistry.findMethodName(NativeCallback.PushContext) + "(\"${escapeJsString(connectionId)}\")"
        )
    }

    /** Sends the initial topic stem to the current callback for a loaded topic. */
    private class TopicLoadCallback(
        private val webView: WebViewContainer,
        private val bridge: PublicSubscribeBridge,
        private val topic: String,
        private val stem: Stem
    ) : (String) -> Unit {
        override fun invoke(loadedTopic: String) {
            webView.evaluateScript(
                "${bridge.callbackName}(\"${MessageType.INITIAL_TOPIC_LOAD.rawValue}\", \"${escapeJsString(topic)}\", \"${escapeJsString(stem.encode())}\")"
            )
        }
    }

    /** No-op completion callback used when initial topic stem is unavailable. */
    private object NoOpCallback : (String) -> Unit {
        override fun invoke(loadedTopic: String) = Unit
    }
}

/** Escapes a value for use inside a quoted JavaScript string literal. */
internal fun escapeJsString(value: String): String =
    value
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("'", "\\\'")
        .replace("\n", "\\n")
        .replace("\r", "\\r")
        .replace("\u2028", "\\u2028")
        .replace("\u2029", "\\u2029")
