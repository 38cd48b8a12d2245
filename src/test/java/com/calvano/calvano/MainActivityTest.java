/*
 * Robolectric test that starts the app the way the launcher would, using the package's own launch
 * intent, and checks which page the activity's WebView was asked to load.
 */
package com.calvano.calvano;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherIntentLoadsTheContentSrcOfConfigXml() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        // setup drives the activity through create, start and resume; idling the main looper then
        // runs anything posted during startup before the WebView is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // CordovaActivity gives its WebView the id 100
        WebView webView = activity.findViewById(100);
        // The shadow records the last URL passed to loadUrl; if nothing was loaded it is null and
        // the assertion below fails.
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("Loaded URL: " + url);
        assertEquals("https://localhost/index.html", url);
    }
}
