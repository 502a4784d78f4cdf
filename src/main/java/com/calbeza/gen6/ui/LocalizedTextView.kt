/*
 * A label that subscribes itself to a key in a module's ObserverRegistry and shows each new value
 * it receives as its text.
 */
package com.calbeza.gen6.ui

import android.content.Context
import com.calbeza.gen6.util.ModuleName
import com.calbeza.gen6.util.ObserverRegistry
import com.calbeza.gen6.util.ValueObserver

/**
 * These overrides are final, so subclasses cannot change how the view subscribes or how it shows
 * values.
 */
open class LocalizedTextView(context: Context) : LabelView(context), ValueObserver {
    final override fun onChanged(
        key: String,
        moduleName: ModuleName
    ) {
        ObserverRegistry.forModule(moduleName).observe(key, this)
    }

    /**
     * The transform is passed on to the registry with the subscription.
     */
    final override fun onChangedWithTransform(
        key: String,
        moduleName: ModuleName,
        transform: (String) -> String
    ) {
        ObserverRegistry.forModule(moduleName).observe(key, this, transform)
    }

    final override fun onValueChanged(newValue: String) {
        text = newValue
    }
}
