/*
 * Each test feeds an intent service one intent per case through Robolectric's handleIntent, which
 * runs onHandleIntent synchronously on the test thread, then reads back what the Events rule
 * caught. Cases the service should drop are checked by an event count that does not grow. The
 * battery broadcast is sent before every test and is sticky, so a service that reads it later
 * still gets it with no receiver registered at send time.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The intents that play services would send to the location manager's intent services. */
@RunWith(RobolectricTestRunner.class)
public class IntentServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final Events events = new Events();

    @Before
    public void chargeBattery() {
        // The battery's sticky broadcast, under the (hidden) action and extras the services read
        Intent battery = new Intent("");
        battery.putExtra("", 2);
        // A sticky intent stays held by the system after sending, and a later send with the same
        // action replaces it.
        app.sendStickyBroadcast(battery);
    }

    private static Location location() {
        // The provider name is only a label; the coordinates match the geofence centre below, so
        // the triggering location lies inside that fence.
        Location location = new Location("fused");
        location.setLatitude(45.07);
        location.setLongitude(7.69);
        return location;
    }

    @Test
    public void activityRecognitionPostsMovingAndStillButDropsUnknownAndTilting() {
        // Eight activity types go in, and the assertion below expects six to come out.
        int[] types = {DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE, DetectedActivity.ON_FOOT,
                DetectedActivity.STILL, DetectedActivity.UNKNOWN, DetectedActivity.TILTING,
                DetectedActivity.WALKING, DetectedActivity.RUNNING};
        for (int type : types) {
            Intent intent = new Intent(app, ActivityRecognitionService.class);
            // The result sits under the extra key that Play services uses for activity results; a
            // confidence of 90 makes the given type the most probable activity.
            intent.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                    new ActivityRecognitionResult(new DetectedActivity(type, 90), 1L, SystemClock.elapsedRealtime()));
            // A fresh service instance handles each intent.
            Robolectric.buildIntentService(ActivityRecognitionService.class, intent).handleIntent();
        }
        List<Integer> posted = new ArrayList<>();
        for (ActivityRecognitionResult result : events.of(ActivityRecognitionResult.class)) {
            posted.add(result.getMostProbableActivity().getType());
        }
        // The expected list is the input order without UNKNOWN and TILTING, so the service also
        // posts in arrival order.
        assertEquals(Arrays.asList(DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE, DetectedActivity.ON_FOOT,
                DetectedActivity.STILL, DetectedActivity.WALKING, DetectedActivity.RUNNING), posted);
    }

    @Test
    public void locationUpdateIsTaggedAndPosted() {
        // The moving state travels as JSON text in the intent's action, beside the location extra.
        Intent intent = new Intent(app, LocationService.class).setAction("{\"isMoving\":true}");
        intent.putExtra("", location());
        Robolectric.buildIntentService(LocationService.class, intent).handleIntent();

        List<Location> posted = events.of(Location.class);
        assertEquals(1, posted.size());
        // Every extra goes under the same hidden key: the last one, the UUID, is what stays
        UUID.fromString(posted.get(0).getExtras().getString(""));

        // An intent with no action and no location posts nothing, so the count stays at 1.
        Robolectric.buildIntentService(LocationService.class, new Intent(app, LocationService.class)).handleIntent();
        assertEquals(1, events.of(Location.class).size());
    }

    @Test
    public void geofenceTransitionIsPostedWithBatteryStateAndErrorsAreNot() {
        // A 100 m circle around the same point, with exit transitions only and no expiry.
        Geofence geofence = new Geofence.Builder().setRequestId("home").setCircularRegion(45.07, 7.69, 100)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).build();
        ArrayList<byte[]> geofences = new ArrayList<>();
        // The geofence list extra holds each geofence serialized to bytes, the form
        // GeofencingEvent reads back from the intent.
        geofences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) geofence));
        Intent intent = new Intent(app, GeofenceService.class);
        intent.putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_EXIT);
        intent.putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
        intent.putExtra("com.google.android.location.intent.extra.triggering_location", location());
        Robolectric.buildIntentService(GeofenceService.class, intent).handleIntent();

        List<GeofencingEvent> posted = events.of(GeofencingEvent.class);
        assertEquals(1, posted.size());
        // The request id survives the round trip through the byte form.
        assertEquals("home", posted.get(0).getTriggeringGeofences().get(0).getRequestId());
        // battery status 2 is charging: the last extra under the hidden key
        assertTrue(posted.get(0).getTriggeringLocation().getExtras().getBoolean(""));

        // An intent with only an error code stands for a failed geofencing event, and the service
        // posts nothing for it.
        Intent error = new Intent(app, GeofenceService.class).putExtra("gms_error_code", 1000);
        Robolectric.buildIntentService(GeofenceService.class, error).handleIntent();
        assertEquals(1, events.of(GeofencingEvent.class).size());
    }
}
