package com.calbeza.footermodule

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.TapEvent

// Opens the odds format selection popup.
internal fun OddsSectionBuilder(context: Context, selector: FooterModule.OddsSelector): (TapEvent) -> Unit = {
    val capturer = FooterView(context)
    selector.oddsMenu = capturer
    capturer.stem = DataRegistry.stemStore.getStem("#FO#OD#")
    capturer.delegate = selector
    capturer.currentProperty = DataRegistry.userSettings.oddsFormat.value.toString()
    capturer.height = 176F
    PopupManager.addPopup(capturer)
}
