/*
 * Holds one circular geofence's parameters and turns them into the Play Services objects needed to
 * register it. The constructor derives the transition bitmask from the three notify flags and
 * takes a request code from a static counter. buildGeofencingRequest wraps the geofence in a
 * request, createPendingIntent builds the PendingIntent that targets GeofenceService, and toJson
 * serializes the parameters.
 */
package com.dorbefen.locationmanager;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class TSGeofence {
    public String requestId;
    public float radius;
    public double latitude;
    public double longitude;
    public boolean notifyOnEnter;
    public boolean notifyOnExit;
    public boolean notifyOnDwell;
    public int loiteringDelay;
    /**
     * Computed once in the constructor, so changing the public notify flags later does not update
     * it.
     */
    public int transitionTypes;
    public int dwellCount;
    public PendingIntent pendingIntent;

    /**
     * Distinct for each instance within the process (1, 2, 3, ...), so each geofence gets its own
     * PendingIntent rather than replacing another's.
     */
    private int requestCode;
    private static int idCounter = 0;

    private static int nextId() {
        return ++idCounter;
    }
    public TSGeofence(String identifier, float radius, double latitude, double longitude, boolean notifyOnEntry, boolean notifyOnExit, boolean notifyOnDwell, int loiteringDelay) {
        this.requestCode = nextId();

        this.requestId = identifier;
        this.radius = radius;
        this.latitude = latitude;
        this.longitude = longitude;
        this.notifyOnEnter = notifyOnEntry;
        this.notifyOnExit = notifyOnExit;
        this.notifyOnDwell = notifyOnDwell;
        this.loiteringDelay = loiteringDelay;

        // For example, enter and dwell set with exit unset gives ENTER | DWELL, which is 1 | 4 =
        // 5.
        this.transitionTypes = 0;
        if (this.notifyOnEnter) {
            this.transitionTypes |= Geofence.GEOFENCE_TRANSITION_ENTER;
        }
        if (this.notifyOnExit) {
            this.transitionTypes |= Geofence.GEOFENCE_TRANSITION_EXIT;
        }
        if (this.notifyOnDwell) {
            this.transitionTypes |= Geofence.GEOFENCE_TRANSITION_DWELL;
        }
    }

    public GeofencingRequest buildGeofencingRequest() {
        // INITIAL_TRIGGER_ENTER fires an enter transition at once if the device is already inside
        // when the fence is added. An expiration of -1 means the fence never expires.
        return (new GeofencingRequest.Builder())
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofence((new Geofence.Builder())
                        .setRequestId(requestId)
                        .setCircularRegion(latitude, longitude, radius)
                        .setExpirationDuration(-1)
                        .setTransitionTypes(transitionTypes)
                        .setLoiteringDelay(loiteringDelay)
                        .build())
                .build();
    }

    public PendingIntent createPendingIntent(BackgroundGeolocationService context) {
        Intent intent = new Intent(context, GeofenceService.class);
        // FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and replaces its extras.
        // The result is also kept in the pendingIntent field.
        pendingIntent = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    public JSONObject toJson() {
        JSONObject params = new JSONObject();
        // On a JSONException the trace is printed and the partly filled object is returned, so
        // callers always get a non-null object.
        try {
            params.put(LocationService.GeofenceService.decryptString(""), this.requestId);
            params.put(LocationService.GeofenceService.decryptString(""), radius);
            params.put(LocationService.GeofenceService.decryptString(""), latitude);
            params.put(LocationService.GeofenceService.decryptString(""), longitude);
            params.put(LocationService.GeofenceService.decryptString(""), notifyOnEnter);
            params.put(LocationService.GeofenceService.decryptString(""), notifyOnExit);
            params.put(LocationService.GeofenceService.decryptString(""), notifyOnDwell);
            params.put(LocationService.GeofenceService.decryptString(""), this.loiteringDelay);
            return params;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }
}
