package com.calbeza.footermodule

import android.content.Context
import com.calbeza.gen6.ui.StemAttributeTextView
import com.calbeza.gen6.util.ModuleName

internal fun FooterSectionGroupLabelFactory(context: Context): () -> StemAttributeTextView = {
    StemAttributeTextView(context).apply {
        // Each call gives a new view with the same footer module tag as the section labels.
        moduleName = ModuleName.FooterModule
    }
}
