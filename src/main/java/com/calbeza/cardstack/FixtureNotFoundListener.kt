package com.calbeza.cardstack

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.ViewEventListener

/**
 * Reacts to native view events. Only InPlayFixtureNotFound is handled: the wrapped EmptyCard is
 * asked to refresh through the validator's invokeLater, and the message text is ignored.
 */
class FixtureNotFoundListener(private val card: EmptyCard) : ViewEventListener {
    override fun onMessage(type: NativeEvent, message: String) {
        if (type != NativeEvent.InPlayFixtureNotFound) return
        DataRegistry.validator.invokeLater { card.onRefreshRequested() }
    }
}
