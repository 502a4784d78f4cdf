/*
 * Logs an info line when a geofence removal task succeeds.
 */
package app.location;

import com.google.android.gms.tasks.OnSuccessListener;

import app.location.report.GeoLogger;

public final class GeofenceRemoveSuccessListener implements OnSuccessListener {
  @Override
  public final void onSuccess(Object result) {
    GeoLogger.logInfo("Geofences removed");
  }
}
