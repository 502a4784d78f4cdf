/*
 * Factory lambda that creates a new StemAttributeTextView on each call.
 */
package com.calbeza.footermodule

import android.content.Context
import com.calbeza.gen6.ui.StemAttributeTextView
import com.calbeza.gen6.util.ModuleName

internal fun FooterSectionLabelFactory(context: Context): () -> StemAttributeTextView = {
    StemAttributeTextView(context).apply {
        // Each label is tagged with the FooterModule module name.
        moduleName = ModuleName.FooterModule
    }
}
