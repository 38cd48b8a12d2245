/*
 * Acts as a timeout for the first location fix. If it runs while the service is still awaiting its
 * first location, it clears that flag and posts an error Bundle carrying LOCATION_ERROR_TIMEOUT on
 * the default EventBus. If the flag is already false, it only logs.
 */
package com.dorbefen.locationmanager;

import android.os.Bundle;
import android.util.Log;

import de.greenrobot.event.EventBus;

class LocationTimeoutTask implements Runnable {
    final BackgroundGeolocationService service;

    LocationTimeoutTask(BackgroundGeolocationService service) {
        this.service = service;
    }

    @Override
    public void run() {
        Log.i(LocationService.GeofenceService.decryptString(""), LocationService.GeofenceService.decryptString(""));
        // Still waiting for the first location: post a timeout error event
        if (service.awaitingFirstLocation) {
            // Clearing the flag before posting makes the event one-shot, so a second run of this
            // task posts nothing.
            service.awaitingFirstLocation = false;
            Bundle event = new Bundle();
            event.putString(LocationService.GeofenceService.decryptString(""), LocationService.GeofenceService.decryptString(""));
            event.putBoolean(LocationService.GeofenceService.decryptString(""), true);
            event.putBoolean(LocationService.GeofenceService.decryptString(""), false);
            event.putInt(LocationService.GeofenceService.decryptString(""), BackgroundGeolocationService.LOCATION_ERROR_TIMEOUT);
            event.putString(LocationService.GeofenceService.decryptString(""), LocationService.GeofenceService.decryptString(""));

            EventBus.getDefault().post(event);
        }
    }
}
