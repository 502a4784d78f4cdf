package com.geocomply.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;

import app.location.GeofenceManager;
import app.location.Region;
import app.location.RegionTracker;
import app.location.report.GeoLogger;

/**
 * Receives the geofence transitions GeofenceManager registered: entering a region opens a
 * record with its enter time (enter_ts), leaving it sets the exit time (exit_ts) of the open
 * record; leaving the outer monitoring area registers the nearest regions again.
 */
public final class GeoComplyClientBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null || event.hasError()) {
            GeoLogger.logWarn("Geofencing event error: " + (event != null ? event.getErrorCode() : "no event"));
            return;
        }
        GeofenceManager manager = GeofenceManager.getInstance();
        int transition = event.getGeofenceTransition();
        long now = System.currentTimeMillis();
        manager.lock.lock();
        try {
            List<RegionTracker> trackers = manager.loadRegions();
            if (trackers == null) {
                trackers = new ArrayList<>();
            }
            for (Geofence geofence : event.getTriggeringGeofences()) {
                String id = geofence.getRequestId().substring(manager.requestIdPrefix.length());
                if (id.equals("MONITORING_AREA_ID")) {
                    manager.registerGeofences();
                    continue;
                }
                Region region = manager.findRegion(id);
                if (region == null) {
                    continue;
                }
                if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    RegionTracker tracker = new RegionTracker();
                    tracker.region = region;
                    tracker.enterMillis = now;
                    trackers.add(tracker);
                } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    for (RegionTracker tracker : trackers) {
                        if (tracker.region.name.equals(id) && tracker.exitMillis == -1) {
                            tracker.exitMillis = now;
                        }
                    }
                }
            }
            manager.saveRegions(trackers);
        } finally {
            manager.lock.unlock();
        }
    }
}
