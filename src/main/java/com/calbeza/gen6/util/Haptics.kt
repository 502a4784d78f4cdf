/*
 * Plays named haptic patterns on a layout. Each call launches a coroutine on the main dispatcher,
 * turns the layout's haptic feedback on and performs one constant. On API 30 and above it uses the
 * gesture-start, confirm and reject constants; below that it falls back to virtual-key or
 * long-press feedback. The calls return before the feedback runs, and the SDK check is computed
 * once and cached.
 */
package com.calbeza.gen6.util

import android.annotation.SuppressLint
import android.os.Build
import android.view.HapticFeedbackConstants
import com.calbeza.gen6.ui.ValidatedLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Silences the lint warning for constants newer than the minimum SDK; the runtime check below
 * keeps those constants off older devices.
 */
@SuppressLint("InlinedApi")
class Haptics {

    companion object {
        private val sdkThirtyLazy: Lazy<Boolean> = lazy {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        }

        private val supportsHaptics: Boolean get() = sdkThirtyLazy.value

        fun selection(context: ValidatedLayout) {
            CoroutineScope(Dispatchers.Main).launch {
                // Forced on because performHapticFeedback without override flags does nothing on a
                // view whose haptic feedback is disabled.
                context.isHapticFeedbackEnabled = true
                val hapticId = if (supportsHaptics) {
                    HapticFeedbackConstants.GESTURE_START
                } else {
                    HapticFeedbackConstants.VIRTUAL_KEY
                }
                context.performHapticFeedback(hapticId
                )
            }
        }

        fun success(context: ValidatedLayout) {
            CoroutineScope(Dispatchers.Main).launch {
                context.isHapticFeedbackEnabled = true
                val hapticId = if (supportsHaptics) {
                    HapticFeedbackConstants.CONFIRM
                } else {
                    HapticFeedbackConstants.VIRTUAL_KEY
                }
                context.performHapticFeedback(hapticId
                )
            }
        }

        fun warning(context: ValidatedLayout) {
            CoroutineScope(Dispatchers.Main).launch {
                context.isHapticFeedbackEnabled = true
                // Same constants as success, so the two feel identical.
                val hapticId = if (supportsHaptics) {
                    HapticFeedbackConstants.CONFIRM
                } else {
                    HapticFeedbackConstants.VIRTUAL_KEY
                }
                context.performHapticFeedback(hapticId
                )
            }
        }

        fun error(context: ValidatedLayout) {
            CoroutineScope(Dispatchers.Main).launch {
                context.isHapticFeedbackEnabled = true
                val hapticId = if (supportsHaptics) {
                    HapticFeedbackConstants.REJECT
                } else {
                    HapticFeedbackConstants.LONG_PRESS
                }
                context.performHapticFeedback(hapticId
                )
            }
        }

        fun longPress(context: ValidatedLayout) {
            CoroutineScope(Dispatchers.Main).launch {
                context.isHapticFeedbackEnabled = true
                // Long press exists on every API level, so no version check is needed.
                val hapticId = HapticFeedbackConstants.LONG_PRESS
                context.performHapticFeedback(hapticId
                )
            }
        }

    }

}
