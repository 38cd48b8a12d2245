/*
 * Volley success callback for one batch upload: whatever the response holds, it calls the
 * service's markLocationsSynced with true and the record list given to its constructor.
 */
package com.dorbefen.locationmanager;

import com.android.volley.Response.Listener;

import java.util.List;

class BatchSyncSuccessListener implements Listener {
    final BackgroundGeolocationService service;
    final List records;

    BatchSyncSuccessListener(BackgroundGeolocationService service, List records) {
        this.service = service;
        this.records = records;
    }

    public void onResponse(Object response) {
        this.service.markLocationsSynced(true, this.records);
    }
}
