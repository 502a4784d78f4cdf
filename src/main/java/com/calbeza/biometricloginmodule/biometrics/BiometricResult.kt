/*
 * Integer codes for a failed biometric login, set by BiometricLoginManager.toResultCode.
 */
package com.calbeza.biometricloginmodule.biometrics

object BiometricResult {
    const val RESULT_CANCELLED = 4
    const val RESULT_NEGATIVE = 3
    const val RESULT_OTHER = 0
}
