package com.calbeza.pushnotificationslib

import com.calbeza.gen6.ui.AndroidMessageHandlers
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.WebViewContainer
import org.robolectric.Shadows.shadowOf

/** What the page's script posts to the app's message handlers. */
internal fun WebViewContainer.post(event: NativeEvent, message: String) =
    (shadowOf(webview).getJavascriptInterface("androidMessageHandlers") as AndroidMessageHandlers)
        .postMessage(event.eventName, message)

/** The page registers one of its nativeAppCallBacks, as its script does on load. */
internal fun WebViewContainer.registerCallback(callback: String) = post(NativeEvent.CallbackRegistration, callback)
