/*
 * Pairs a region with enter and exit times in milliseconds, each -1 until set.
 */
package app.location;

public final class RegionTracker {
    public Region region = new Region();
    public long enterMillis = -1;
    public long exitMillis = -1;
}
