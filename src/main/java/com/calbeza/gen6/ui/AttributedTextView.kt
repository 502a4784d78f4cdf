/*
 * Shows text in a fitted label that can follow a keyed value: onChanged or onChangedWithTransform
 * registers this view in the module's ObserverRegistry, each value delivered to onValueChanged
 * replaces the text, and the next onCreateChildren pass copies attributes into the label while
 * textChanged is set.
 */
package com.calbeza.gen6.ui

import android.content.Context
import android.text.SpannableStringBuilder
import com.calbeza.gen6.util.ModuleName
import com.calbeza.gen6.util.ObserverRegistry
import com.calbeza.gen6.util.ValueObserver

open class AttributedTextView(context: Context): FitTextView(context), ValueObserver {

    /**
     * Builds a new builder from the current text on every read, with no spans; subclasses can
     * override it to style the label.
     */
    open val attributes: SpannableStringBuilder
        get() {
            return SpannableStringBuilder(this.text)
        }

    override fun onCreateChildren() {
        // Read before textChanged is cleared; clearing first would always store false here.
        validateSize = textChanged
        if (textChanged) {
            textChanged = false
            label.text = attributes
        }

        super.onCreateChildren()
    }

    override fun onChanged(key: String, moduleName: ModuleName) {
        ObserverRegistry.forModule(moduleName).observe(key, this)
    }

    override fun onChangedWithTransform(
        key: String,
        moduleName: ModuleName,
        transformBy: (String) -> String
    ) {
        ObserverRegistry.forModule(moduleName).observe(key, this, transformBy)
    }

    override fun onValueChanged(newValue: String) {
        text = newValue
    }
}
