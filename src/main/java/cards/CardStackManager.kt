package cards

import backpress.ViewStateListener
import backpress.ViewStateRegistry
import com.calbeza.cardstack.CardStack
import java.lang.ref.WeakReference

/**
 * The views that take the back press on the main screen, newest last: the main screen itself and
 * the card stack of the tab on show. The newest card stack steps back through its card history or
 * closes its top card; when it has none, the main screen steps back through its tab history.
 * Listeners are held weakly.
 */
object CardStackManager : ViewStateListener {
    private val listeners = ArrayList<WeakReference<Any>>()

    fun addListener(listener: CardStack) = add(listener)

    fun addListener(listener: ViewStateListener) = add(listener)

    fun removeListener(listener: Any) {
        listeners.removeAll { it.get() == null || it.get() === listener }
    }

    /** Adding again moves the listener to the top. */
    private fun add(listener: Any) {
        removeListener(listener)
        listeners.add(WeakReference(listener))
        ViewStateRegistry.register(this)
    }

    override fun onBackPressed(): Boolean {
        for (reference in listeners.toList().asReversed()) {
            val used = when (val listener = reference.get()) {
                is CardStack -> listener.navigateBack() || listener.scheduleTopCardDismiss()
                is ViewStateListener -> listener.onBackPressed()
                else -> false
            }
            if (used) return true
        }
        return false
    }
}
