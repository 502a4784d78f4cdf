/*
 * Holds one string setting in JsonSerializable form; it starts empty.
 */
package com.calbeza.startupmodule

import com.calbeza.gen6.util.JsonSerializable

class StartupPreferences : JsonSerializable {

    var value: String = ""
}
