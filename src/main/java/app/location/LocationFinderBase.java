/*
 * Concrete FixReceiver bound to a given LocationTracker through the qualified owner.super() call.
 */
package app.location;

public final class LocationFinderBase extends LocationTracker.FixReceiver {
    public LocationFinderBase(LocationTracker owner) {
        owner.super();
    }
}
