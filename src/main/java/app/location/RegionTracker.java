package app.location;

public final class RegionTracker {
    public Region region = new Region();
    /**
     * Both times start at -1 until a value is recorded.
     */
    public long lastUpdateMillis = -1;
    public long lastFixMillis = -1;
}
