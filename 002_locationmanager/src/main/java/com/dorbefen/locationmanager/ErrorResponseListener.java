/*
 * Receives Volley request failures and only logs them at info level, appending the error's string
 * form to a prefix. Nothing is retried or handed to the service.
 */
package com.dorbefen.locationmanager;

import android.util.Log;

import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;

class ErrorResponseListener implements ErrorListener {
    final BackgroundGeolocationService service;

    ErrorResponseListener(BackgroundGeolocationService service) {
        this.service = service;
    }

    public void onErrorResponse(VolleyError error) {
        Log.i(HttpRequest$HttpRequest.decrypt(""), HttpRequest$HttpRequest.decrypt("") + error.toString());
    }
}
