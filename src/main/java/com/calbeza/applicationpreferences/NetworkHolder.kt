package com.calbeza.applicationpreferences

import com.calbeza.gen6.net.HTTPLoader

/**
 * The loader MOSUserPreferences fetches user data with, and the one callback waiting for its
 * answer.
 */
internal object NetworkHolder {
    val client = HTTPLoader()
    var factory: (() -> Unit)? = null
}
