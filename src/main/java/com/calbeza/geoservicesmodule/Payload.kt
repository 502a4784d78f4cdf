/*
 * Keeps one device's location readings and device flags, then runs them through a native encrypt
 * routine. The readings are held as strings, the flags as nullable booleans. encryptPayload sets a
 * process-wide guard before calling the native code. Complete passes the encrypted text to the
 * delegate of the shared Instance and then lowers the guard.
 */
package com.calbeza.geoservicesmodule

import android.content.Context
import androidx.annotation.Keep
import app.nordevio.TextSink
import java.io.IOException

@Keep
class Payload {
    /**
     * Each underscore field backs the same-named property below, which reads and writes it
     * directly with no checks.
     */
    var _longitude: String? = null
    var _latitude: String? = null
    var _altitude: String? = null
    var _speed: String? = null
    var _country: String? = null
    var _state: String? = null
    var _locationSource: String? = null
    var _uqid: String? = null
    /**
     * _tnt can never be null and starts at "0"; _jailbreak and _simulator start at false but
     * accept null.
     */
    var _tnt: String = "0"
    var _jailbreak: Boolean? = false
    var _simulator: Boolean? = false

    var longitude: String?
        get() = _longitude
        set(value) { _longitude = value }
    var latitude: String?
        get() = _latitude
        set(value) { _latitude = value }
    var altitude: String?
        get() = _altitude
        set(value) { _altitude = value }
    var speed: String?
        get() = _speed
        set(value) { _speed = value }
    var country: String?
        get() = _country
        set(value) { _country = value }
    var state: String?
        get() = _state
        set(value) { _state = value }
    var locationSource: String?
        get() = _locationSource
        set(value) { _locationSource = value }
    var uqid: String?
        get() = _uqid
        set(value) { _uqid = value }
    var tnt: String
        get() = _tnt
        set(value) { _tnt = value }
    var jailbreak: Boolean?
        get() = _jailbreak
        set(value) { _jailbreak = value }
    var simulator: Boolean?
        get() = _simulator
        set(value) { _simulator = value }

    /**
     * Complete uses only the delegate of Instance, so a delegate set on any other Payload object
     * never receives output.
     */
    var delegate: TextSink? = null

    @Keep
    private external fun encrypt(context: Context)

    // Only one encryption runs at a time; Complete clears the flag.
    internal fun encryptPayload(context: Context) {
        // A call made while the guard is up returns silently, doing no work and writing nothing.
        if (running) return
        running = true
        encrypt(context)
    }

    companion object {
        /**
         * It lives in the companion, so the guard spans every Payload object, not just Instance.
         */
        private var running: Boolean = false

        @Keep
        @JvmField
        var Instance: Payload = Payload()

        @JvmStatic
        fun getInstance(): Payload {
            return Instance
        }

        @Keep
        @JvmStatic
        @Throws(IOException::class)
        fun Complete(encrypted: String) {
            // A null delegate means nothing is written; if write throws IOException the next line
            // is skipped, running stays true and every later encryptPayload call returns at once.
            Instance.delegate?.write(encrypted)
            running = false
        }
    }
}
