/*
 * Ties a text input's placeholder to a keyed value: onChanged or onChangedWithTransform registers
 * this view for the key in the module's ObserverRegistry, and each value delivered to
 * onValueChanged becomes the placeholder.
 */
package com.calbeza.gen6.ui

import android.content.Context
import com.calbeza.gen6.util.ModuleName
import com.calbeza.gen6.util.ObserverRegistry
import com.calbeza.gen6.util.ValueObserver

open class PlaceholderTextView (context: Context) : TextInputField(context), ValueObserver {

    final override fun onChanged(key: String, moduleName: ModuleName) {
        ObserverRegistry.forModule(moduleName).observe(key, this)
    }

    final override fun onChangedWithTransform(key: String, moduleName: ModuleName, transform: (String) -> String) {
        ObserverRegistry.forModule(moduleName).observe(key, this, transform)
    }

    final override fun onValueChanged(newValue: String) {
        placeholder = newValue
    }
}
