/*
 * Robolectric tests for BackgroundGeolocationService and the callbacks it hands out: the licence
 * check at start, the storing of a config response, the first-location timeout, the reset task and
 * the four sync listeners. Each test builds its own service, either fully started through start or
 * only created through created. It then watches the service through the Events rule, the shadow's
 * stopped-by-self flag and fields set directly or by reflection.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.dorbefen.locationmanager.data.LocationDatabase;
import com.dorbefen.locationmanager.data.LocationRecord;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackgroundGeolocationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<BackgroundGeolocationService> started;
    @Rule
    public final Events events = new Events();

    @Before
    public void chargeBattery() {
    }

    @After
    public void stop() {
        // Destroying only while the service is still registered skips tests that already destroyed
        // it themselves, since destroy also unregisters it.
        if (started != null && EventBus.getDefault().isRegistered(started.get())) {
            started.destroy();
        }
    }

    private BackgroundGeolocationService start() {
        // create then startCommand, with flags 0 and start id 1, runs both onCreate and
        // onStartCommand, so the licence check applies; the controller is kept for stop.
        started = Robolectric.buildService(BackgroundGeolocationService.class,
                new Intent(app, BackgroundGeolocationService.class)).create().startCommand(0, 1);
        return started.get();
    }

    // As the service is before onStartCommand: what lies behind the licence is tried from here.
    private BackgroundGeolocationService created() {
        // Only onCreate runs and the controller is not kept, so stop never destroys these
        // services.
        return Robolectric.buildService(BackgroundGeolocationService.class).create().get();
    }

    @Test
    public void startWithoutLicenceShowsToastAndStopsItself() {
        BackgroundGeolocationService service = start();
        String toast = ShadowToast.getTextOfLatestToast();
        boolean stopped = shadowOf(service).isStoppedBySelf();
        System.out.println("Toast: \"" + toast + "\", stopped by itself: " + stopped);

        assertNotNull(ShadowToast.getLatestToast());
        assertTrue(stopped);
        assertFalse(service.isAuthorized());
        // Stopping itself leaves the service on the bus; only onDestroy takes it off, as the last
        // assertions show.
        assertTrue(EventBus.getDefault().isRegistered(service));

        // Commands reach the service but get no answer behind the licence
        EventBus.getDefault().post(new Bundle());
        // The one event counted is the posted Bundle itself, caught by the rule; the service adds
        // none.
        assertEquals(1, events.posted.size());

        started.destroy();
        assertFalse(BackgroundGeolocationService.isInstanceCreated());
        assertFalse(EventBus.getDefault().isRegistered(service));
    }

    @Test
    public void configResponseIsStoredNestedUnlessItNamesASetting() throws Exception {
        BackgroundGeolocationService service = start();
        assertTrue(Settings.values.containsKey(""));

        // The hidden keys all read "": the stored config sits under the key of a boolean flag,
        // so reloading the settings fails on it.
        ConfigResponseListener listener = new ConfigResponseListener(service);
        assertThrows(ClassCastException.class, () -> listener.onResponse(new JSONObject("{\"distance\":50}")));
        // The write happens before the throw, with the whole response nested one level down.
        assertEquals("{\"\":{\"distance\":50}}", service.preferences.getString("", null));

        // A response whose only key is the setting's own key is stored as it came, not nested.
        assertThrows(ClassCastException.class, () -> listener.onResponse(new JSONObject("{\"\":50}")));
        assertEquals("{\"\":50}", service.preferences.getString("", null));
    }

    @Test
    public void locationTimeoutPostsOnceWhileTheFirstLocationIsAwaited() {
        BackgroundGeolocationService service = start();
        // Setting the flag by hand stands for a service still waiting for its first fix; idleFor
        // moves the main looper's clock 60 s so the delayed task runs once.
        service.awaitingFirstLocation = true;
        new Handler(Looper.getMainLooper()).postDelayed(new LocationTimeoutTask(service), 60_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

        assertFalse(service.awaitingFirstLocation);
        assertEquals(1, events.of(Bundle.class).size());

        // A second run finds the flag already cleared and posts nothing, so the count stays at 1.
        new LocationTimeoutTask(service).run();
        assertEquals(1, events.of(Bundle.class).size());
    }

    @Test
    public void resetClearsStillnessAndFinishesTheSync() {
        BackgroundGeolocationService service = created();
        // Any nonzero time works here; the task must put it back to 0 and stop the service.
        service.stillSince = 1_000L;
        new Handler(Looper.getMainLooper()).postDelayed(new ResetTask(service), 60_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

        assertEquals(0L, service.stillSince);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void syncListenersMarkRecordsAndFinishTheSyncWithTheLastRequest() throws Exception {
        BackgroundGeolocationService service = created();
        List<String> calls = new ArrayList<>();
        // The proxy logs each call with its first argument and answers true for boolean methods
        // and null for the rest, so each call made on it needs an argument and must return
        // boolean, void or an object.
        LocationDatabase database = (LocationDatabase) Proxy.newProxyInstance(LocationDatabase.class.getClassLoader(),
                new Class<?>[] {LocationDatabase.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + " " + args[0]);
                    return method.getReturnType() == boolean.class ? true : null;
                });
        set(service, "locationDatabase", database);
        set(service, "pendingRequestCount", 4);
        // The two set calls above swap in the proxy and count four pending requests; the
        // assertions show the service stays up after three callbacks and stops itself only after
        // the fourth.
        LocationRecord record = new LocationRecord(database, 1, "{}", "uuid");
        List<LocationRecord> batch = Collections.singletonList(record);
        // The 500 response gives the single-record error a status to post; the batch error's plain
        // VolleyError carries no network response.
        VolleyError serverError = new VolleyError(new NetworkResponse(500, "down".getBytes(), false, 0, new ArrayList<>()));

        new SyncResponseListener(service, record).onResponse(new JSONObject());
        new LocationSyncErrorListener(service, record).onErrorResponse(serverError);
        new BatchSyncSuccessListener(service, batch).onResponse(new JSONObject());
        assertFalse(shadowOf(service).isStoppedBySelf());

        new BatchSyncErrorListener(service, batch).onErrorResponse(new VolleyError());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(Arrays.asList("delete " + record, "markUnsent " + record,
                "deleteBatch " + batch, "markUnsentBatch " + batch), calls);
        // each error is posted with the server's status
        assertEquals(2, events.of(Bundle.class).size());
        // Index 0 is the single-record error, the only one built with a response.
        assertEquals(500, events.of(Bundle.class).get(0).getInt(""));
    }

    /**
     * getDeclaredField looks only at the service's own class, so the fields named must be declared
     * there and not inherited.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
