/*
 * Annotates each geofence trigger's location with values read from a sticky broadcast, then
 * forwards the event to the default EventBus. IntentService delivers each intent to onHandleIntent
 * on a worker thread. There, an event with an error is logged and dropped. Otherwise a ratio and a
 * state flag are written into the triggering location's extras, and the event is posted only for
 * enter, exit or dwell transitions.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import de.greenrobot.event.EventBus;

/**
 * Handles geofencing events: annotates the triggering location's extras and
 * posts enter, exit and dwell transitions to the {@link EventBus}.
 */
public class GeofenceService extends IntentService {
    private static final String TAG = HttpRequest$HttpRequest.decrypt("");

    public GeofenceService() {
        super(LocationService$GeofenceService.decryptString(""));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        Log.i(HttpRequest$HttpRequest.decrypt(""), HttpRequest$HttpRequest.decrypt("") + geofencingEvent);

        if (geofencingEvent.hasError()) {
            Log.e(HttpRequest$HttpRequest.decrypt(""), HttpRequest$HttpRequest.decrypt("") + geofencingEvent.getErrorCode());
            return;
        }

        Location locationInfo = geofencingEvent.getTriggeringLocation();
        Bundle extras = locationInfo.getExtras();
        // The location may carry no extras, so a fresh Bundle lets the puts below succeed.
        if (extras == null) { extras = new Bundle(); }
        // Read the current sticky broadcast for the filter
        Intent stickyIntent = registerReceiver(null, new IntentFilter(HttpRequest$HttpRequest.decrypt("")));
        // Each missing extra defaults to -1.
        int numerator = stickyIntent.getIntExtra(HttpRequest$HttpRequest.decrypt(""), -1);
        int denominator = stickyIntent.getIntExtra(HttpRequest$HttpRequest.decrypt(""), -1);
        // The float cast avoids integer truncation, so 50 and 100 give 0.5. Both missing gives
        // -1/-1.0 = 1.0, and a zero denominator yields infinity or NaN rather than an exception.
        float ratio = numerator / (float)denominator;
        extras.putFloat(HttpRequest$HttpRequest.decrypt(""), ratio);

        int state = stickyIntent.getIntExtra(HttpRequest$HttpRequest.decrypt(""), -1);
        // A missing state reads as -1, so the flag is false.
        boolean matchesState = state == 2 ||
                state == 5;
        extras.putBoolean(HttpRequest$HttpRequest.decrypt(""), matchesState);
        // Writes the bundle back so EventBus subscribers see the annotated location.
        locationInfo.setExtras(extras);

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        // Test that the reported transition was of interest.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {

            // Post geofencingEvent
            EventBus.getDefault().post(geofencingEvent);
        }
    }
}
