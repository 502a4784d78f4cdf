package com.calbeza.footermodule

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.TapEvent

// Opens the language selection popup.
internal fun LanguageSectionBuilder(context: Context, selector: FooterModule.LanguageSelector): (TapEvent) -> Unit = {
    val capturer = FooterView(context)
    selector.languageMenu = capturer
    capturer.stem = DataRegistry.stemStore.getStem("#FO#LA#")
    capturer.delegate = selector
    capturer.currentProperty = DataRegistry.userSettings.languageId
    capturer.height = 426F
    PopupManager.addPopup(capturer)
}
