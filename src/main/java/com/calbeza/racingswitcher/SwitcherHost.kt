package com.calbeza.racingswitcher

import com.calbeza.gen6.ui.LayoutItem
import com.calbeza.gen6.ui.StemAware

interface SwitcherHost: StemAware, LayoutItem {
    /**
     * Null until the panel that builds the host sets itself.
     */
    var delegate: SwitcherListener?
}
