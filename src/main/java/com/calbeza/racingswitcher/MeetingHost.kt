package com.calbeza.racingswitcher

import com.calbeza.gen6.ui.LayoutItem
import com.calbeza.gen6.ui.StemAware

interface MeetingHost: StemAware, LayoutItem {
    /**
     * The delegate type is non-null, so a host must always hold a listener.
     */
    var delegate: MeetingListener
}
