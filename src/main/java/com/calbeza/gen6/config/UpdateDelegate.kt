/*
 * Callback that ConfigWatcher invokes with a stem and its attribute set on updates.
 */
package com.calbeza.gen6.config

import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.Stem

interface UpdateDelegate {
    fun onUpdate(stem: Stem, updateData: AttributeSet)
}
