/*
 * Wraps the user data results inside a MOS reply, read by Gson.
 */
package com.calbeza.applicationpreferences

import com.calbeza.gen6.data.Marker

@Marker
internal data class Response(var UserDataResults: UserDataResults? = null)
