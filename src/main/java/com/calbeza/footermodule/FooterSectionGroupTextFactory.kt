package com.calbeza.footermodule

import android.content.Context
import com.calbeza.gen6.ui.StemAttributeTextView
import com.calbeza.gen6.util.ModuleName

internal fun FooterSectionGroupTextFactory(context: Context): () -> StemAttributeTextView = {
    StemAttributeTextView(context).apply {
        // Every new text view is tagged with the footer module name.
        moduleName = ModuleName.FooterModule
    }
}
