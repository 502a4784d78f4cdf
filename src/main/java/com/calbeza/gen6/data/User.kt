package com.calbeza.gen6.data

import com.calbeza.gen6.delegate.DelegateList
import com.calbeza.gen6.delegate.Delegates
import com.calbeza.gen6.util.BalanceService

/**
 * The signed-in customer. Changes to the name, email, token, level, verification, odds format and
 * login state are told to every UserChangeListener; setting a value equal to the current one
 * tells nobody.
 */
class User : Delegates<UserChangeListener> {

    private val delegateList = DelegateList<UserChangeListener>()

    override val delegates: ArrayList<UserChangeListener> get() = delegateList.delegates

    override fun addDelegate(delegate: UserChangeListener) {
        delegateList.addDelegate(delegate)
    }

    override fun removeDelegate(delegate: UserChangeListener) {
        delegateList.removeDelegate(delegate)
    }

    // Listeners are called on a copy, so one may remove itself while being told.
    private fun notify(call: (UserChangeListener) -> Unit) {
        delegates.toList().forEach(call)
    }

    /** Login state; a change is told as onActiveChanged. */
    var isLoggedIn: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            notify { it.onActiveChanged(this, value) }
        }

    var name: String = ""
        set(value) {
            if (field == value) return
            field = value
            notify { it.onNameChanged(this, value) }
        }

    var email: String = ""
        set(value) {
            if (field == value) return
            field = value
            notify { it.onEmailChanged(this, value) }
        }

    var token: String = ""
        set(value) {
            if (field == value) return
            field = value
            notify { it.onTokenChanged(this, value) }
        }

    var level: Int = 0
        set(value) {
            if (field == value) return
            field = value
            notify { it.onLevelChanged(this, value) }
        }

    var verified: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            notify { it.onVerifiedChanged(this, value) }
        }

    var oddsFormat: OddsFormat = OddsFormat.Fractional
        set(value) {
            if (field == value) return
            field = value
            notify { it.onPreferenceChanged(this, value) }
        }

    var userId: String = ""
    var userKey: String = ""
    var userName: String = ""
    var platformId: String = ""
    var platform: String = "android"
    var languageId: String = ""
    var countryCode: String = ""
    var timezoneId: String = ""
    var timeZoneName: String = ""
    // Minutes added to server times to show them in the customer's time zone.
    var timeOffsetMinutes: Int = 0
    var lastLoginDate: String = ""
    // Key of the inactivity timeout the customer chose, or null for the default.
    var maxInactivityKey: String? = null
    var ccrmOfferStatus: String? = null
    // The latest session state the push server sent in a stream message's session attribute.
    var sessionState: String = ""
    // Set at login from the members reply: whether the members page asks for notifications, its
    // last-login text, and whether passcode/biometric login pins are on for this account.
    var notificationsRequired: Boolean = false
    var txtLun: String = ""
    var loginPins: Boolean = false
    // Seconds the current session had already lasted when this app picked it up; 0 for a session
    // started by a login here. The header's session timer counts on from it.
    var sessionDuration: Long = 0

    /** Balance of the account, fetched by push or pull once something first reads it. */
    val balanceData: BalanceService by lazy { BalanceService() }
}
