/*
 * Turns each haptic request string posted from web content into the matching feedback on the held
 * web view container, and traces any unrecognised string to the error reporter.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.JsMessageReceiver
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.gen6.util.Haptics

class HapticMessageHandler(private var webView: WebViewContainer) : JsMessageReceiver {

	override fun postMessage(message: String) {
		// Matching is exact and case-sensitive, so "warning" reaches the else branch.
		when (message) {
			"Warning" -> Haptics.warning(webView)
			"Success" -> Haptics.success(webView)
			"Error" -> Haptics.error(webView)
			"Selection" -> Haptics.selection(webView)
			"LongPress" -> Haptics.longPress(webView)
			else -> ErrorReporter.trace("Unsupported haptic type", message)
		}
	}
}
