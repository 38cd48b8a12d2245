/*
 * Handles geofence transition intents by parsing the GeofencingEvent, logging it and stopping on
 * error. Otherwise it adds the current battery fraction and a charging flag to the triggering
 * Location's extras. It then posts the event to the default EventBus. Battery data is read from
 * the sticky battery broadcast by registering a null receiver, so no receiver stays registered.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import de.greenrobot.event.EventBus;

public class GeofenceService extends IntentService {
    private static final String TAG = HttpRequestCipher.decrypt("");

    public GeofenceService() {
        super(LocationServiceCipher.decryptString(""));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        Log.i(HttpRequestCipher.decrypt(""), HttpRequestCipher.decrypt("") + event);

        if (event.hasError()) {
            Log.e(HttpRequestCipher.decrypt(""), HttpRequestCipher.decrypt("") + event.getErrorCode());
            return;
        }

        // Attach extras to Geofence location Bundle
        Location location = event.getTriggeringLocation();
        Bundle extras = location.getExtras();
        // getExtras can return null, so a fresh Bundle is created before the battery values are
        // added.
        if (extras == null) {
            extras = new Bundle();
        }

        // Read battery state from the sticky broadcast
        Intent batteryIntent = registerReceiver(null, new IntentFilter(HttpRequestCipher.decrypt("")));
        int batteryLevel = batteryIntent.getIntExtra(HttpRequestCipher.decrypt(""), -1);
        int batteryScale = batteryIntent.getIntExtra(HttpRequestCipher.decrypt(""), -1);
        // This gives a fraction, not a percentage: for example, level 45 with scale 100 gives
        // 0.45.
        float batteryPct = ((float) batteryLevel / (float) batteryScale);
        extras.putFloat(HttpRequestCipher.decrypt(""), batteryPct);

        int status = batteryIntent.getIntExtra(HttpRequestCipher.decrypt(""), -1);
        // FULL is treated the same as CHARGING, and every other status, including the -1 default,
        // gives false.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        extras.putBoolean(HttpRequestCipher.decrypt(""), isCharging);

        // Insert extras
        location.setExtras(extras);

        int transitionType = event.getGeofenceTransition();
        // Only enter, exit and dwell transitions are posted, and any other transition value is
        // dropped without logging.
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
            case Geofence.GEOFENCE_TRANSITION_EXIT:
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                EventBus.getDefault().post(event);
        }
    }
}
