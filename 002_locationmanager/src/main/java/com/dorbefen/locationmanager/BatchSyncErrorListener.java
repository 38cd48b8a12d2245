/*
 * Volley error callback for one batch upload: it first passes the error to the service's
 * handleSyncError, then calls markLocationsSynced with false and the record list it was built
 * with.
 */
package com.dorbefen.locationmanager;

import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;

import java.util.List;

class BatchSyncErrorListener implements ErrorListener {
    final BackgroundGeolocationService service;
    final List records;

    BatchSyncErrorListener(BackgroundGeolocationService service, List records) {
        this.service = service;
        this.records = records;
    }

    public void onErrorResponse(VolleyError error) {
        this.service.handleSyncError(error);
        this.service.markLocationsSynced(false, this.records);
    }
}
