/*
 * Handles a Volley success response for the upload of one LocationRecord. The response body is
 * ignored, and markLocationSynced is called with true for the record given to this listener's
 * constructor.
 */
package com.dorbefen.locationmanager;

import com.android.volley.Response.Listener;
import com.dorbefen.locationmanager.data.LocationRecord;

import org.json.JSONObject;

class SyncResponseListener implements Listener {
    final BackgroundGeolocationService service;
    final LocationRecord locationData;

    SyncResponseListener(BackgroundGeolocationService service, LocationRecord locationData) {
        this.service = service;
        this.locationData = locationData;
    }

    public void handleResponse(JSONObject jsonResponse) {
        this.service.markLocationSynced(true, this.locationData);
    }

    public void onResponse(Object response) {
        this.handleResponse((JSONObject)response);
    }
}
