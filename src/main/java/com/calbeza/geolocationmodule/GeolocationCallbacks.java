/*
 * Implements two callback interfaces over one target: h hands a finished task to PushManager, and
 * i hands an exception to GoogleLocationProvider, so target must match whichever callback is used.
 */
package com.calbeza.geolocationmodule;

import com.calbeza.pushnotificationslib.PushManager;

/**
 * Google Play services task callback bound to a target object.
 */
public final class GeolocationCallbacks implements o3.e_2, o3.d_2 {
    public final Object target;

    public GeolocationCallbacks(Object target) {
        this.target = target;
    }

    @Override
    public final void h(o3.i_2 task) {
        PushManager.onTokenTaskComplete((PushManager) target, task);
    }

    @Override
    public final void i(Exception exception) {
        GoogleLocationProvider.onSettingsFailure((GoogleLocationProvider) target, exception);
    }
}
