/*
 * Creates one child per stem. It looks up HashedValue.f of the stem data in SwitcherRegistry,
 * calls that class's primary constructor with the context, and sets itself as the new host's
 * delegate. Item taps and meeting selections from children are relayed unchanged to this panel's
 * own MeetingListener. An unregistered code is traced through ErrorReporter and produces no child.
 */
package com.calbeza.racingswitcher

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.StemContainer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.sportsbook.App
import kotlin.reflect.full.primaryConstructor

class SwitcherStemPanel(context: Context) : StemContainer(context), MeetingHost, SwitcherListener {
    override var delegate: MeetingListener? = null

    /**
     * Each registered class needs a primary constructor that takes only a Context, and it must be
     * a ValidatedLayout for the final cast.
     */
    override fun createChildInstance(stem: Stem): ValidatedLayout? {
        (SwitcherRegistry.formatRegistry[HashedValue.f(stem.data)]?.primaryConstructor)?.let { it ->
            (it.call(context) as SwitcherHost?)?.let {
                it.delegate = this
                it.percentWidth = WidthFraction.Full.value
                return it as ValidatedLayout
            }
        }
        // Reached only when the lookup or construction yields nothing; the message logs the stem's
        // market type id.
        ErrorReporter.trace("Market not found for SY Code: ${stem.data.getString(HashedValue.marketTypeId())}")
        return null
    }

    override fun onCreateChildren() {
        layout = verticalLayout(top = 10f, bottom = 10f)
        percentWidth = WidthFraction.Full.value
        width = App.usableWidth
        super.onCreateChildren()
    }

    /**
     * Taps are relayed to this panel's delegate without change.
     */
    override fun onItemTapped(item: SwitchItem) {
        delegate?.onItemTapped(item)
    }

    override fun onMeetingSelected(pageData: String) {
        delegate?.onMeetingSelected(pageData)
    }
}
