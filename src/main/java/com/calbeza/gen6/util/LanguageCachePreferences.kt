/*
 * Optional byte array, null until set, that can be serialized to JSON through JsonSerializable.
 */
package com.calbeza.gen6.util

class LanguageCachePreferences : JsonSerializable {
    var data : ByteArray? = null
}
