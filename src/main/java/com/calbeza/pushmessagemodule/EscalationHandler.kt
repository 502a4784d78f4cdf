package com.calbeza.pushmessagemodule

import android.content.Context
import com.calbeza.gen6.ui.PopupManager

class EscalationHandler(context: Context, var delegate: AccountCallback): MessageDelegate {

    /**
     * One view per handler, built on first delivery and reused.
     */
    private val view by lazy {
        MembersView(context)
    }

    /**
     * Set the callback for user accept and display popup
     */
    override fun deliver(message: PushMessage) {
        // Each delivery replaces the callback. A non-numeric messageId makes it do nothing.
        view.completed = {
            message.messageId?.toIntOrNull()?.let(delegate::onAccountId)
        }
        PopupManager.addPopup(view)
    }
}
