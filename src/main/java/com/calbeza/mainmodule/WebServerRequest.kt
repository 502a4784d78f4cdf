/*
 * Loader that WebServer uses for origin fetches; its isEnabled always reads false.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.net.HTTPLoader

internal class WebServerRequest : HTTPLoader() {
	private var enabledFlag: Boolean = false

	override val isEnabled: Boolean
		get() = enabledFlag
}
