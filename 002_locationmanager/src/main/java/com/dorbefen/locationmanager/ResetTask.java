/*
 * When run, it logs, sets the service's stillSince to 0 and then calls onSyncFinished with false,
 * in that order.
 */
package com.dorbefen.locationmanager;

import android.util.Log;

class ResetTask implements Runnable {
    final BackgroundGeolocationService service;

    ResetTask(BackgroundGeolocationService service) {
        this.service = service;
    }

    @Override
    public void run() {
        Log.i(HttpRequest$HttpRequest.decrypt(""), HttpRequest$HttpRequest.decrypt(""));
        service.stillSince = 0L;
        service.onSyncFinished(false);
    }
}
