/*
 * Implements two callback interfaces over one target: c casts its result to Location and gives it
 * to GoogleLocationProvider, while i routes an exception to PushManager, so target must match the
 * callback used.
 */
package com.calbeza.geolocationmodule;

import android.location.Location;

import com.calbeza.pushnotificationslib.PushManager;

import o3.f;

public final class GeolocationListener implements f, o3.e_2 {
    public final Object target;

    public GeolocationListener(Object target) {
        this.target = target;
    }

    @Override
    public final void c(Object result) {
        GoogleLocationProvider.onLocationResult((GoogleLocationProvider) target, (Location) result);
    }

    @Override
    public final void i(Exception exception) {
        PushManager.onTokenTaskFailure((PushManager) target, exception);
    }
}
