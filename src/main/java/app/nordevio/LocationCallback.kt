/*
 * LocationDetector reports each fix here, passing null for mock-provider fixes, and signals when a
 * provider is disabled.
 */
package app.nordevio

interface LocationCallback {
    fun onResult(result: Location365?)
    fun onDisabled()
}
