/*
 * Logs the exception and its message when a geofencing task fails.
 */
package app.location;

import com.google.android.gms.tasks.OnFailureListener;

import app.location.report.GeoLogger;

public final class GeofenceRemoveFailureListener implements OnFailureListener {
  @Override
  public final void onFailure(Exception e) {
    GeoLogger.logThrowable(e, "Removing geofences failed - " + e.getMessage());
  }
}
