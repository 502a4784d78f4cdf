package backpress

/**
 * A view that takes the system back press while it is registered with [ViewStateRegistry].
 */
interface ViewStateListener {
    /**
     * True when the press was used here; false lets the next registered view, and finally the
     * system, have it.
     */
    fun onBackPressed(): Boolean
}
