/*
 * Keeps the biometric login PIN encrypted with RsaKeystoreCipher in a private SharedPreferences
 * file, and reports whether weak biometrics can be used. storePin encrypts and writes, getPin
 * checks presence, reads and decrypts, and clearPin removes the entry. All storage goes through
 * getPreferences, which traces and returns null when the app context is missing. In that case
 * reads give null and writes do nothing.
 */
package com.calbeza.biometricloginmodule.biometrics

import android.content.Context
import android.content.SharedPreferences
import androidx.biometric.BiometricManager
import com.calbeza.biometricloginmodule.biometrics.utils.RsaKeystoreCipher
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.sportsbook.App

class BiometricPinStore private constructor() {

    companion object {
        private const val PREFS_NAME = "bet365.Fingerprint"
        private const val PIN_KEY = "bet365.Fingerprint.TOUCH_ID"
        val instance: BiometricPinStore = BiometricPinStore()
    }

    fun isAvailable(context: Context): Boolean {
        // BIOMETRIC_WEAK also accepts class 2 sensors. Any status other than BIOMETRIC_SUCCESS,
        // such as no hardware or nothing enrolled, gives false.
        return BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
    }

    private fun readPin(): String? {
        return getPreferences()?.getString(PIN_KEY, null)
    }

    private fun getPreferences(): SharedPreferences? {
        // Mode 0 is Context.MODE_PRIVATE.
        return App.applicationContext?.getSharedPreferences(PREFS_NAME, 0)
                ?: null.also { ErrorReporter.trace("app context not available for shared preferences") }
    }

    private fun hasPin(): Boolean {
        return getPreferences()?.contains(PIN_KEY) ?: false
    }

    private fun writePin(value: String?) {
        getPreferences()?.edit()?.apply {
            putString(PIN_KEY, value)
            // apply() writes asynchronously, so storePin returns true before the value reaches
            // disk.
            apply()
        }
    }

    fun getPin(): String? {
        if (!hasPin()) {
            ErrorReporter.trace("no pin found")
            return null
        }
        val pin: String = readPin()
                ?: return null
        return RsaKeystoreCipher.decrypt(pin)
    }

    fun clearPin() {
        getPreferences()?.edit()?.apply {
            remove(PIN_KEY)
            apply()
        }
    }

    fun storePin(pin: String?): Boolean {
        if (pin == null) {
            ErrorReporter.trace("the pin provided is null")
            return false
        }

        // On encryption failure the earlier stored PIN, if any, stays in place.
        val encrypt: String = RsaKeystoreCipher.encrypt(pin)
                ?: kotlin.run {
                    ErrorReporter.trace("unable to encrypt pin")
                    return false
                }

        writePin(encrypt)
        return true
    }
}
