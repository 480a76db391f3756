/*
 * Android service whose lifetime bounds one shared A4SContext. onCreate builds it from the
 * application context and publishes it in a static field, and onDestroy clears it, so code
 * reaching the SDK through getA4SContext() must handle null whenever the service is not running.
 * Each A4SContext creates its push, location and geofence modules once and hands out those same
 * instances through its getters.
 */
package com.ad4screen.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ad4screen.sdk.service.modules.geofence.GeofenceManager;
import com.ad4screen.sdk.service.modules.geofence.GeofenceModule;
import com.ad4screen.sdk.service.modules.location.LocationModule;
import com.ad4screen.sdk.service.modules.push.PushProvider;

/** Started by the embedding app; getA4SContext() is null while it is not running. */
public class A4SService extends Service {

    /**
     * Shared by all callers in the process and non-null only between onCreate and onDestroy.
     */
    private static A4SContext a4sContext;

    public static A4SContext getA4SContext() {
        return a4sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        a4sContext = new A4SContext(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        // Cleared before the superclass teardown, so callers see null from the start of
        // destruction.
        a4sContext = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service can only be started.
        return null;
    }

    public static class A4SContext {

        private final Context context;
        private final PushProvider pushProvider;
        private final LocationModule locationModule;
        private final GeofenceModule geofenceModule;
        private final GeofenceManager geofenceManager;

        A4SContext(Context context) {
            this.context = context;
            // PushProvider receives this object rather than the bare Context because it gets its
            // AlarmManagerHelper from it.
            pushProvider = new PushProvider(this);
            locationModule = new LocationModule(context);
            geofenceModule = new GeofenceModule(context);
            geofenceManager = new GeofenceManager(context);
        }

        public Context getContext() {
            return context;
        }

        public PushProvider getPushProvider() {
            return pushProvider;
        }

        public LocationModule getLocationModule() {
            return locationModule;
        }

        public GeofenceModule getGeofenceModule() {
            return geofenceModule;
        }

        public GeofenceManager getGeofenceManager() {
            return geofenceManager;
        }
    }
}
