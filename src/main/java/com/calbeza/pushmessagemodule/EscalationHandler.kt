package com.calbeza.pushmessagemodule

import android.content.Context
import com.calbeza.gen6.ui.PopupManager

class EscalationHandler(context: Context, var delegate: AccountCallback): MessageDelegate {

    /**
     * A new view per delivery, as a closed popup's web view is destroyed on detach.
     */
    private val newView = {
        MembersView(context)
    }

    /**
     * Set the callback for user accept and display popup
     */
    override fun deliver(message: PushMessage) {
        val view = newView()
        // Each delivery replaces the callback. A non-numeric messageId makes it do nothing.
        view.completed = {
            message.messageId?.toIntOrNull()?.let(delegate::onAccountId)
        }
        PopupManager.addPopup(view)
    }
}
