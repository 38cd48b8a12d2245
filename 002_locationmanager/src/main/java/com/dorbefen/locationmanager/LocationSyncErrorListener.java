/*
 * Volley error callback for a single location upload: it hands the error to the service's
 * handleSyncError, then calls markLocationSynced with false and the one LocationRecord it was
 * created for, in that order.
 */
package com.dorbefen.locationmanager;

import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.dorbefen.locationmanager.data.LocationRecord;

class LocationSyncErrorListener implements ErrorListener {
    final BackgroundGeolocationService service;
    final LocationRecord locationData;

    LocationSyncErrorListener(BackgroundGeolocationService service, LocationRecord locationData) {
        this.service = service;
        this.locationData = locationData;
    }

    public void onErrorResponse(VolleyError error) {
        this.service.handleSyncError(error);
        this.service.markLocationSynced(false, this.locationData);
    }
}
