/*
 * Wires the push message flow: init creates the instance, which registers for user changes and
 * owns an EscalationHandler fed by a PushMessageManager. When the user becomes active, the manager
 * starts. When the handler reports an acknowledged account id, the manager connects with channel 2
 * and the session id cookie.
 */
package com.calbeza.pushmessagemodule

import android.content.Context
import com.calbeza.gen6.cookies.CookieRepository
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.User
import com.calbeza.gen6.data.UserChangeListener
import com.calbeza.gen6.reporting.ErrorReporter

class PushMessageModule private constructor(context: Context) : AccountCallback, UserChangeListener {

    private val handler: EscalationHandler = EscalationHandler(context, this)
    private val manager: PushMessageManager = PushMessageManager(handler)

    init {
        DataRegistry.user.addDelegate(this)
    }

    override fun onActiveChanged(user: User, active: Boolean) {
        if (active) {
            manager.start()
            manager.delegate = handler
        }
    }

    override fun onAccountId(accountId: Int) {
        val sessionId = CookieRepository.getInstance().getSessionIdCookie()
        // Without a session cookie, the failure is traced and no connection is made.
        sessionId ?: run {
            ErrorReporter.trace("Failed to get SessionId")
            return
        }

        manager.connect(accountId, 2, sessionId)
    }

    companion object {
        var instance: PushMessageModule? = null
        fun init(context: Context) {
            instance = PushMessageModule(context)
        }

    }


}
