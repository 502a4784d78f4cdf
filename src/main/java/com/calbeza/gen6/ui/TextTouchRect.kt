/*
 * Pairs a touch rectangle with the callback to run for it.
 */
package com.calbeza.gen6.ui

import android.graphics.RectF

data class TextTouchRect(var rect: RectF, var callback: () -> Unit)
