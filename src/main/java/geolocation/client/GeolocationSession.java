package geolocation.client;

/**
 * A running location session the scanner was given; stopped when the scan releases its resources.
 */
public interface GeolocationSession {
    void stop();
}
