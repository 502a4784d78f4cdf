package app.location.sample;

import android.location.Location;

/**
 * One fix of a provider as the tracker received it: the location, the time since the run started
 * (ms), whether its provider was part of the current run (active), and, for an external
 * provider, its request, response and error code (0 = ok).
 */
public final class LocationSample {
    public final Location location;
    public final long timestamp;
    public boolean active = true;
    public String request = "";
    public String response = "";
    public int errorCode = 0;

    public LocationSample(Location location, long timestamp) {
        this.location = location;
        this.timestamp = timestamp;
    }

    public Location getLocation() {
        return location;
    }

    public String getProvider() {
        return location.getProvider();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getRequest() {
        return request;
    }

    public String getResponse() {
        return response;
    }

    public int getStatus() {
        return errorCode;
    }
}
