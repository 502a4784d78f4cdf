/*
 * Shows a biometric prompt and, on success, hands the listener the PIN kept in BiometricPinStore;
 * at setup it generates and stores a new PIN. authenticate builds a prompt tied to the current
 * activity, keeps it for cancelAuthentication, and shows it with a title and negative-button text
 * looked up from the LoginModule strings. Results return through LoginListener and SetUpListener,
 * thin wrappers around lambdas. Apart from the shared instance, the last prompt is the only
 * mutable state.
 */
package com.calbeza.biometricloginmodule.biometrics

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.Log
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.calbeza.biometricloginmodule.biometrics.utils.PinGenerator
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.util.ModuleName
import com.calbeza.gen6.util.ObserverRegistry
import com.calbeza.gen6.util.ValueObserver
import com.calbeza.loginmodule.BiometricLoginResponse
import com.calbeza.loginmodule.BiometricSetupResponse
import com.calbeza.sportsbook.App

class BiometricLoginManager private constructor() {

    companion object {
        private const val PLEASE_AUTHENTICATE_KEY = "pleaseauthenticate"
        private const val USE_STANDARD_LOGIN_KEY = "usestandardlogin"

        val instance: BiometricLoginManager = BiometricLoginManager()
    }

    /**
     * Maps prompt error codes onto BiometricResult. ERROR_USER_CANCELED gives RESULT_CANCELLED (4), the
     * negative button gives RESULT_NEGATIVE (3), and every other code gives RESULT_OTHER (0).
     */
    private fun toResultCode(errorCode: Int): Int {
        return when (errorCode) {
            BiometricPrompt.ERROR_USER_CANCELED -> BiometricResult.RESULT_CANCELLED
            BiometricPrompt.ERROR_NEGATIVE_BUTTON -> BiometricResult.RESULT_NEGATIVE
            else -> BiometricResult.RESULT_OTHER
        }
    }

    /**
     * Returns null, after tracing the reason, when either the app context or the current activity
     * is missing; the callbacks close over the given listener.
     */
    private fun createPrompt(listener: LoginListener): BiometricPrompt? {
        val contexts = App.applicationContext
        if (contexts == null) {
            ErrorReporter.trace("app context not available for biometric login")
        } else {
            // With the main executor, the prompt callbacks run on the main thread.
            val executor = ContextCompat.getMainExecutor(contexts)

            val callback = object : BiometricPrompt.AuthenticationCallback() {

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // Every error, including a user cancel or the negative button, delivers a
                    // failure. For example, ERROR_NEGATIVE_BUTTON becomes code 3.
                    listener.deliver(BiometricLoginResponse(false, errorCode = toResultCode(errorCode)))
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // A successful scan still fails when no PIN is stored or it cannot be
                    // decrypted, giving BiometricLoginResponse(false) with no pin.
                    val pin = getStoredPin()
                    listener.deliver(pin?.let { BiometricLoginResponse(true, pin = it) }
                            ?: BiometricLoginResponse(false))
                }

                // A rejected attempt leaves the prompt open for another try, so nothing is
                // delivered; the prompt's end comes through onAuthenticationError.
                override fun onAuthenticationFailed() {
                }
            }

            val biometricPrompt = App.currentActivity?.let {
                BiometricPrompt(it, executor, callback)
            }

            if (biometricPrompt == null) {
                ErrorReporter.trace("activity not available for biometric login")
            }
            return biometricPrompt
        }
        return null
    }

    private fun createPromptInfo(): BiometricPrompt.PromptInfo {
        // The text is read right after subscribing, so only a value the registry passes to
        // onValueChanged during observe is used. Otherwise value is still empty and the overload
        // below throws.
        val title = PinValueStore().apply {
            this.onChanged(PLEASE_AUTHENTICATE_KEY, ModuleName.LoginModule)
        }.value

        val negative = PinValueStore().apply {
            this.onChanged(USE_STANDARD_LOGIN_KEY, ModuleName.LoginModule)
        }.value

        return createPromptInfo(title, negative)
    }

    /**
     * Empty strings are rejected with IllegalArgumentException before building. With confirmation
     * off, a passive biometric match completes without an extra tap.
     */
    private fun createPromptInfo(title: String, negativeButtonText: String): BiometricPrompt.PromptInfo {

        if (TextUtils.isEmpty(title)) {
            throw IllegalArgumentException("Title must be set and non-empty.")
        }

        if (TextUtils.isEmpty(negativeButtonText)) {
            throw IllegalArgumentException("Negative text must be set and non-empty.")
        }

        return BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setNegativeButtonText(negativeButtonText)
            .setConfirmationRequired(false)
            .build()
    }

    fun isBiometricAvailable(context: Context): Boolean {
        return BiometricPinStore.instance.isAvailable(context)
    }

    /**
     * Only a missing prompt reports failure to the listener here. A null fragment manager, saved
     * state or a missing activity are just logged, and nothing is delivered from this method.
     */
    // The prompt last shown, so a later cancelAuthentication can close it.
    private var prompt: BiometricPrompt? = null

    fun cancelAuthentication() {
        prompt?.cancelAuthentication()
    }

    fun authenticate(loginListener: LoginListener) {
        val biometricPrompt = createPrompt(loginListener)
        // Stored before the null check, so a failed creation clears any earlier prompt and
        // cancelAuthentication then does nothing.
        prompt = biometricPrompt
        if (biometricPrompt == null) {
            loginListener.deliver(BiometricLoginResponse(false))
        } else {
            // An empty title or button text throws here to the caller, and nothing reaches the
            // listener.
            val promptInfo: BiometricPrompt.PromptInfo? = createPromptInfo()
            if (promptInfo == null) {
                throw IllegalArgumentException("PromptInfo cannot be null.")
            }

            // The prompt adds its own fragment and shows; it logs and returns when the fragment
            // manager state is already saved.
            biometricPrompt.authenticate(promptInfo)
        }
    }

    fun getStoredPin(): String? {
        return BiometricPinStore.instance.getPin()
    }

    fun clearStoredPin() {
        BiometricPinStore.instance.clearPin()
    }

    fun setUpPin(setUpListener: SetUpListener) {
        // There are three outcomes: a stored PIN is returned, a failed encryption reports "cannot
        // save pin", and a null from the generator reports "pin not generated".
        PinGenerator.generatePin {
            it?.let {
                if (BiometricPinStore.instance.storePin(it))
                    setUpListener.deliver(BiometricSetupResponse(pin = it))
                else setUpListener.deliver(BiometricSetupResponse(result = false, message = "cannot save pin"))
            } ?: setUpListener.deliver(BiometricSetupResponse(result = false, message = "pin not generated"))
        }
    }

    /**
     * Holds the latest string pushed for one key. onChanged subscribes this object to the module's
     * registry rather than recording a change.
     */
    class PinValueStore : ValueObserver {
        var value: String = ""
        override fun onChanged(key: String, moduleName: ModuleName) {
            ObserverRegistry.forModule(moduleName).observe(key, this)
        }

        override fun onChangedWithTransform(key: String, moduleName: ModuleName, transformBy: (String) -> String) {
            ObserverRegistry.forModule(moduleName).observe(key, this, transformBy)
        }

        override fun onValueChanged(newValue: String) {
            if (newValue != value)
                value = newValue
        }
    }

    /**
     * deliver runs on the main thread for prompt callbacks, but on the caller's thread when
     * authenticate reports a missing prompt.
     */
    class LoginListener(val loginListener: (BiometricLoginResponse) -> Unit) {
        fun deliver(biometricLoginResponse: BiometricLoginResponse) {
            loginListener(biometricLoginResponse)
        }
    }

    class SetUpListener(val setUpListener: (BiometricSetupResponse) -> Unit) {
        fun deliver(setupResponse: BiometricSetupResponse) {
            setUpListener(setupResponse)
        }
    }
}
