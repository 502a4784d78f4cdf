/*
 * Copies each observed value into the shared ServiceState's lastMessage, then logs a warning.
 */
package app.location;

import app.location.report.GeoLogger;

import java.util.Observable;
import java.util.Observer;

public final class RegionObserver implements Observer {
  public final ServiceState state;

  public RegionObserver(ServiceState state) {
    this.state = state;
  }

  @Override
  public final void update(Observable observable, Object value) {
    // A non-String value throws ClassCastException; null stores null.
    this.state.lastMessage = value != null ? (String)value : null;
    GeoLogger.logWarn("The listener for receiving of a location from the Geolocation Service is null.");
  }
}
