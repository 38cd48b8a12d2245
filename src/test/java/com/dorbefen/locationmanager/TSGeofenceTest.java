/*
 * Checks how TSGeofence turns into Play services objects: the GeofencingRequest and its single
 * Geofence, the PendingIntent aimed at GeofenceService, the JSON form, and the transition bitmask
 * the constructor builds from its three flags.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TSGeofenceTest {
    @Test
    public void geofenceBuildsItsRequestPendingIntentAndJson() {
        // A created service serves as the Context for the PendingIntent.
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class).create().get();
        // As the assertions read the arguments: id, radius 150, latitude, longitude, then the
        // enter, exit and dwell flags and a loitering delay of 30000 ms.
        TSGeofence geofence = new TSGeofence("home", 150f, 45.07, 7.69, true, false, true, 30000);

        GeofencingRequest request = geofence.buildGeofencingRequest();
        // With enter among the chosen transitions, the request is expected to trigger on enter at
        // registration.
        assertEquals(GeofencingRequest.INITIAL_TRIGGER_ENTER, request.getInitialTrigger());
        Geofence built = request.getGeofences().get(0);
        assertEquals("home", built.getRequestId());
        assertEquals(150f, built.getRadius(), 0f);
        assertEquals(30000, built.getLoiteringDelay());
        assertEquals(Geofence.NEVER_EXPIRE, built.getExpirationTime());

        PendingIntent pendingIntent = geofence.createPendingIntent(service);
        assertEquals(GeofenceService.class.getName(),
                shadowOf(pendingIntent).getSavedIntent().getComponent().getClassName());
        // Besides returning it, createPendingIntent keeps the PendingIntent on the geofence.
        assertEquals(geofence.pendingIntent, pendingIntent);

        // All the JSON's keys are hidden as one: the last value, the loitering delay, stays
        assertEquals("{\"\":30000}", geofence.toJson().toString());
    }

    @Test
    public void transitionMaskHoldsEachChosenTransition() {
        // Each flag sets its own Geofence bit, enter 1, exit 2 and dwell 4, so all three flags
        // give 7 and none gives 0.
        assertEquals(0, new TSGeofence("a", 1f, 0, 0, false, false, false, 0).transitionTypes);
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, new TSGeofence("a", 1f, 0, 0, true, false, false, 0).transitionTypes);
        assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT, new TSGeofence("a", 1f, 0, 0, false, true, false, 0).transitionTypes);
        assertEquals(Geofence.GEOFENCE_TRANSITION_DWELL, new TSGeofence("a", 1f, 0, 0, false, false, true, 0).transitionTypes);
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL,
                new TSGeofence("a", 1f, 0, 0, true, true, true, 0).transitionTypes);
    }
}
