package com.calbeza.mainmodule

import android.content.Context
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.util.ModuleName
import com.calbeza.gen6.util.ObserverRegistry

/**
 * A text view whose text follows an observed key and updates when it changes
 */
internal class TranslatedTextView(context: Context) : AttributedTextView(context) {

    /**
     * Overrides onChanged from AttributedTextView
     */
    override fun onChanged(key: String, moduleName: ModuleName) {
        ObserverRegistry.forModule(moduleName).observe(key, this)
    }

    /**
     * Overrides onChangedWithTransform from AttributedTextView
     */
    override fun onChangedWithTransform(key: String, moduleName: ModuleName, transformBy: (value: String) -> String) {
        ObserverRegistry.forModule(moduleName).observe(key, this, transformBy)
    }

    var changeListener: VoidListener? = null

    /**
     * Overrides onValueChanged to notify the change listener
     */
    override fun onValueChanged(newValue: String) {
        text = newValue
        changeListener?.notifyUpdate()
    }
}
