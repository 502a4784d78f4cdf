package backpress

import java.lang.ref.WeakReference

/**
 * The views that want back presses, newest last. Views are held weakly, so one that is dropped
 * without unregistering simply falls out.
 */
object ViewStateRegistry {
    private val listeners = ArrayList<WeakReference<ViewStateListener>>()

    /**
     * Registering again moves the view to the top, so it never sits on the stack twice.
     */
    fun register(listener: ViewStateListener) {
        unregister(listener)
        listeners.add(WeakReference(listener))
    }

    fun unregister(listener: ViewStateListener) {
        listeners.removeAll { it.get() == null || it.get() === listener }
    }

    /**
     * Offers the press to the newest view first; the first one that uses it ends the walk.
     */
    fun dispatchBackPress(): Boolean {
        for (reference in listeners.toList().asReversed()) {
            val listener = reference.get() ?: continue
            if (listener.onBackPressed()) return true
        }
        return false
    }
}
