package app.location;

/**
 * One access point of a Wi-Fi scan as the engine request lists it: BSSID, signal (dBm), age of
 * the sighting (ms), frequency (MHz) and SSID.
 */
public final class WifiAccessPoint {
    public final String macAddress;
    public final int signalStrength;
    public final long age;
    public final int frequency;
    public final String ssid;

    public WifiAccessPoint(String macAddress, int signalStrength, long age, int frequency, String ssid) {
        this.macAddress = macAddress;
        this.signalStrength = signalStrength;
        this.age = age;
        this.frequency = frequency;
        this.ssid = ssid;
    }
}
