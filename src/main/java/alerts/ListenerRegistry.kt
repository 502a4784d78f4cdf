package alerts

import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.ViewEventListener

/**
 * Routes the native events the web pages send (alert replies and the like) to the listeners
 * registered while an alert is up; a listener registered twice is told once.
 */
class ListenerRegistry {
    companion object {
        val instance: ListenerRegistry = ListenerRegistry()
    }

    private val listeners = ArrayList<ViewEventListener>()

    fun register(listener: ViewEventListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun unregister(listener: ViewEventListener) {
        listeners.remove(listener)
    }

    // Told on a copy, so a listener may unregister itself while it is told.
    fun dispatch(type: NativeEvent, message: String) {
        listeners.toList().forEach { it.onMessage(type, message) }
    }
}
