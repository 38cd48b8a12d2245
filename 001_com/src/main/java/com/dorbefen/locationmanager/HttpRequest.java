/*
 * A Volley JSON request that sends headers taken from a JSONObject, never retries, and posts each
 * parsed response on the default EventBus before turning it into a success or an error. The
 * constructor stores the header object, and getHeaders copies it each time Volley asks for
 * headers. parseNetworkResponse builds the event Bundle and picks the outcome from the status
 * code.
 */
package com.dorbefen.locationmanager;

import android.os.Bundle;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest extends JsonObjectRequest {
    // The string decoder, as other files name it.
    static final HttpRequest$HttpRequest StringDecoder = null;
    private static final String logTag = LocationService$GeofenceService.decryptString("");
    private JSONObject headers;

    public HttpRequest(int method, String url, JSONObject params, JSONObject headers, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
        // 20000 ms timeout, zero retries and a backoff multiplier of 1, so the timeout never
        // grows.
        this.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f));
        // Tagging with the URL lets RequestQueue.cancelAll(url) cancel every request sent to that
        // address.
        this.setTag(url);
        this.headers = headers;
    }

    @Override
    public Map getHeaders()
    {
        HashMap h = new HashMap();
        // Every non-null key is copied with its string value; a JSONException stops the copy, and
        // the headers copied so far are returned.
        Iterator<?> keys = headers.keys();
        String key;
        try {
            while( keys.hasNext() ) {
                key = (String)keys.next();
                if ((key != null)) {
                    h.put(key, headers.getString(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return h;
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response)
    {
        String data = null;

        Log.i(LocationService$GeofenceService.decryptString(""), LocationService$GeofenceService.decryptString("") + response.statusCode);

        // The event is posted before the status is checked, so subscribers also see failing
        // responses; the body is added only when the response has one.
        Bundle event = new Bundle();
        event.putString(LocationService$GeofenceService.decryptString(""), LocationService$GeofenceService.decryptString(""));
        event.putInt(LocationService$GeofenceService.decryptString(""), response.statusCode);
        event.putBoolean(LocationService$GeofenceService.decryptString(""), true);

        if (response.data != null) {
            data = new String(response.data);
            event.putString(LocationService$GeofenceService.decryptString(""), data);
        }
        EventBus.getDefault().post(event);

        Response result;
        // 401 counts as a success here, so the error listener is not called for it. A non-empty
        // body is parsed as JSON, and unparsable JSON is logged and replaced by an empty object.
        if ((response.statusCode == 200) || (response.statusCode == 201) || (response.statusCode == 204)  || (response.statusCode == 401)) {
            JSONObject jsonResponse = new JSONObject();
            try {
                if (data.length() > 0) {
                    jsonResponse = new JSONObject(data);
                }
            } catch (JSONException e) {
                Log.i(LocationService$GeofenceService.decryptString(""), LocationService$GeofenceService.decryptString(""));
            }

            result = Response.success(jsonResponse, HttpHeaderParser.parseCacheHeaders(response));
        } else {
            if (data != null) {
                Log.i(LocationService$GeofenceService.decryptString(""), LocationService$GeofenceService.decryptString(""));
                Log.i(LocationService$GeofenceService.decryptString(""), data);
                // The error message ends with the numeric status code.
                result = Response.error(new VolleyError(LocationService$GeofenceService.decryptString("") + response.statusCode));
            } else {
                result = Response.error(new VolleyError(LocationService$GeofenceService.decryptString("")));
            }
        }
        return result;
    }
}
