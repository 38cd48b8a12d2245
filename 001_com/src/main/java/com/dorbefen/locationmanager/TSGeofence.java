package com.dorbefen.locationmanager;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class TSGeofence {
    private static int idCounter = 0;

    public String requestId;
    public float radius;
    public double latitude;
    public double longitude;
    public boolean notifyOnEntry;
    public boolean notifyOnExit;
    public boolean notifyOnDwell;
    public int loiteringDelay;
    // Calculated bitmask of transition types
    public int transitionTypes;

    public int dwellCount;

    private int requestCode = nextId();
    public PendingIntent pendingIntent;

    public TSGeofence(String request_id, float rad, double lat, double lng, boolean onEntry, boolean onExit, boolean onDwell, int _loiteringDelay) {
        requestId = request_id; radius = rad; latitude = lat; longitude = lng; notifyOnEntry = onEntry;
        notifyOnExit = onExit; notifyOnDwell = onDwell; loiteringDelay = _loiteringDelay;

        transitionTypes = 0;
        if (notifyOnEntry) { transitionTypes |= Geofence.GEOFENCE_TRANSITION_ENTER; }
        if (notifyOnExit) { transitionTypes |= Geofence.GEOFENCE_TRANSITION_EXIT; }
        if (notifyOnDwell) { transitionTypes |= Geofence.GEOFENCE_TRANSITION_DWELL; }
    }
    // Unique request code for each instance's PendingIntent
    private static int nextId() {
        return ++idCounter;
    }

    /**
     * Creates a PendingIntent to be attached to a geofence, targeting GeofenceService.
     */
    public PendingIntent createPendingIntent(BackgroundGeolocationService context) {
        Intent intent = new Intent(context, GeofenceService.class);
        pendingIntent = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * Helper method to create a GeofencingRequest for use with the GeofencingAPI
     */
    public GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        builder.setInitialTrigger(Geofence.GEOFENCE_TRANSITION_ENTER);

        // Build the geofence object required by the GeofencingRequest.
        builder.addGeofence(new Geofence.Builder()
            // Set the request ID, string to identify the geofence.
            .setRequestId(requestId)
            // Set the circular region of this geofence.
            .setCircularRegion(latitude, longitude, radius)
            // Set the expiration duration of the geofence. This geofence gets automatically
            // removed after this period of time, -1 for never expiring.
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            // Set the transition types of interest. Alerts are only generated for these
            // transitions.
            .setTransitionTypes(transitionTypes)
            .setLoiteringDelay(loiteringDelay)
            // Create the geofence
            .build()
        );

        return builder.build();
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(LocationService$GeofenceService.decryptString(""),        requestId);
            jsonObject.put(LocationService$GeofenceService.decryptString(""),         radius);
            jsonObject.put(LocationService$GeofenceService.decryptString(""),         latitude);
            jsonObject.put(LocationService$GeofenceService.decryptString(""),         longitude);
            jsonObject.put(LocationService$GeofenceService.decryptString(""),    notifyOnEntry);
            jsonObject.put(LocationService$GeofenceService.decryptString(""),         notifyOnExit);
            jsonObject.put(LocationService$GeofenceService.decryptString(""),        notifyOnDwell);
            jsonObject.put(LocationService$GeofenceService.decryptString(""),        loiteringDelay);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
