/*
 * Tab base that takes login taps as a TapDelegate and holds an optional LoginListener.
 */
package com.calbeza.mainmodule.tabs.mybets

import android.content.Context
import com.calbeza.gen6.ui.ValidatedLayout

abstract class DelegateTab(context: Context): ValidatedLayout(context), TapDelegate {
    abstract var delegate: LoginListener?
}
