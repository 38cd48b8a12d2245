package com.dorbefen.locationmanager;

import android.content.Context;

import com.android.volley.toolbox.HurlStack;

/**
 * HTTP stack of the service's Volley queue.
 */
class VolleyHttpStack extends HurlStack {
    VolleyHttpStack(Context context) {
        super();
    }
}
