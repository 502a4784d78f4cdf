package app.nordevio

/**
 * All callbacks default to no-ops, so implementers override only what they need.
 */
interface LocationListener2 {
    fun onStart() {}
    fun onStop() {}
    fun onInit() {}
    fun onRelease() {}
    fun onRetry() {}
    fun onSuccess() {}
    fun onFailure() {}
}
