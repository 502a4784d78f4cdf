/*
 * Pairs a weakly held observer with the transform applied before notifying it.
 */
package com.calbeza.gen6.util

import java.lang.ref.WeakReference

data class WeakObserver(var observer: WeakReference<ValueObserver>?,
                        var transform: ((String) -> String)?)
