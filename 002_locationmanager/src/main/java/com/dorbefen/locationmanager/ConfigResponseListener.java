/*
 * Handles a Volley success response that carries configuration JSON. The JSON is stored as one
 * string in the service's shared preferences, and then the service is asked to reload its
 * settings. If the response has no key already present in Settings.values, it is wrapped as a
 * single entry before it is stored.
 */
package com.dorbefen.locationmanager;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.android.volley.Response.Listener;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class ConfigResponseListener implements Listener {
    final BackgroundGeolocationService service;

    ConfigResponseListener(BackgroundGeolocationService service) {
        this.service = service;
    }

    public void storeResponse(JSONObject responseJson) {
        Bundle settings = Settings.values;
        // A response key counts only if Settings.values already holds a value under that name.
        // Being declared in the settings list is not enough.
        Iterator it = responseJson.keys();
        Integer records = Integer.valueOf(0);

        while(it.hasNext()) {
            if(settings.containsKey((String)it.next())) {
                records = Integer.valueOf(records.intValue() + 1);
            }
        }

        // No known setting keys in the response: nest the whole response under one key
        if (records.intValue() == 0) {
            JSONObject originalJson = responseJson;
            responseJson = new JSONObject();

            try {
                responseJson.put(HttpRequest$HttpRequest.decrypt(""), originalJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        SharedPreferences.Editor editor = service.preferences.edit();
        editor.putString(HttpRequest$HttpRequest.decrypt(""), responseJson.toString());
        // commit writes synchronously, so loadSettings on the next line runs after the new string
        // is in place.
        editor.commit();
        this.service.loadSettings();
    }

    public void onResponse(Object response) {
        // Volley passes the parsed body as an Object, so a body that is not a JSONObject throws
        // ClassCastException here.
        this.storeResponse((JSONObject)response);
    }
}
