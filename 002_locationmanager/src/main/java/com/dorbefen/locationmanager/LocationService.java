/*
 * Handles each intent that carries a Location extra on the IntentService worker thread. It logs
 * the location, adds the action, battery fraction, charging flag and a random UUID to the
 * location's extras, and posts it to the default EventBus. Every key and text in onHandleIntent
 * comes from decryptString.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;

import de.greenrobot.event.EventBus;

import java.util.UUID;

public class LocationService extends IntentService {
    private static final String TAG = HttpRequest$HttpRequest.decrypt("");
    private static final float LIMIT = 1000;
    // The string decoder, as other files name it.
    static final LocationServiceCipher GeofenceService = null;

  public LocationService() {
        // IntentService uses this string to name its worker thread.
        super(LocationService$GeofenceService.decryptString(""));
  }

  @Override
  protected void onHandleIntent(Intent intent) {
        // If the extra is absent, location is null and nothing happens.
        Location location = intent.getParcelableExtra(LocationService$GeofenceService.decryptString(""));

    if (location !=  null) {
            Log.i(LocationService$GeofenceService.decryptString(""), LocationService$GeofenceService.decryptString("") + location.toString());

            Bundle extras = location.getExtras();
      // The new bundle lets the put calls below work, and setExtras attaches it.
      if (extras == null){ extras = new Bundle(); }
      String activityName = intent.getAction();
      if (activityName != null) {
                extras.putString(LocationService$GeofenceService.decryptString(""), activityName);
      }

            // Get battery level
            Intent batteryIntent = registerReceiver(null, new IntentFilter(LocationService$GeofenceService.decryptString("")));

            // For example, level 45 and scale 100 give 0.45.
            float batteryLevel = (float)batteryIntent.getIntExtra(LocationService$GeofenceService.decryptString(""), -1) / (float)batteryIntent.getIntExtra(LocationService$GeofenceService.decryptString(""), -1);
            extras.putFloat(LocationService$GeofenceService.decryptString(""), batteryLevel);

            // Get charging state
            int batteryStatus = batteryIntent.getIntExtra(LocationService$GeofenceService.decryptString(""), -1);
            // A full battery also counts as charging.
            boolean isCharging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING || (batteryStatus == BatteryManager.BATTERY_STATUS_FULL);
            extras.putBoolean(LocationService$GeofenceService.decryptString(""), isCharging);

            // Tag each location with unique UUID
            extras.putString(LocationService$GeofenceService.decryptString(""), UUID.randomUUID().toString());
            location.setExtras(extras);

      EventBus.getDefault().post(location);
    }
  }
}
