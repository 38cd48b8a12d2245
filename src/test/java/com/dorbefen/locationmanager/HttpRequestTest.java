/*
 * Tests HttpRequest end to end and on its own. The first test runs a loopback HTTP server from the
 * JDK, sends one POST through a Volley queue built on VolleyHttpStack and checks both the header
 * the server saw and the parsed answer. The second calls parseNetworkResponse directly with chosen
 * status codes and bodies to pin which ones count as success.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final Events events = new Events();

    @Test
    public void requestOnTheServiceQueueSendsHeadersAndPostsTheResponse() throws Exception {
        AtomicReference<String> token = new AtomicReference<>();
        // Port 0 lets the system pick a free port, read back later through getAddress; a backlog
        // of 0 takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/locations", exchange -> {
            // The handler runs on the server's own thread, so the header comes back through an
            // AtomicReference.
            token.set(exchange.getRequestHeaders().getFirst("X-Token"));
            byte[] body = "{\"saved\":3}".getBytes();
            // Giving the exact body length sends the response with a fixed Content-Length.
            exchange.sendResponseHeaders(201, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        RequestQueue queue = Volley.newRequestQueue(app, new VolleyHttpStack(app));
        AtomicReference<Object> answer = new AtomicReference<>();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/locations";
            // The last JSONObject becomes request headers, as the server's X-Token check shows;
            // one reference serves both listeners, so answer holds either the parsed body or the
            // error.
            queue.add(new HttpRequest(Request.Method.POST, url, new JSONObject("{\"location\":{}}"),
                    new JSONObject("{\"X-Token\":\"abc\"}"), answer::set, answer::set));
            // Volley delivers callbacks on the main looper, which Robolectric runs only when
            // idled, so the loop idles it until an answer arrives or 10 s pass.
            for (long end = System.currentTimeMillis() + 10_000; answer.get() == null && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } finally {
            // Stopping both in finally keeps a failed wait from leaving the queue's threads
            // running or the port open.
            queue.stop();
            server.stop(0);
        }
        assertEquals("abc", token.get());
        // If the error listener had fired instead, this cast would throw.
        assertEquals(3, ((JSONObject) answer.get()).getInt("saved"));
        // the response goes on the EventBus too; its last value under the hidden key is the body
        assertEquals("{\"saved\":3}", events.of(Bundle.class).get(0).getString(""));
    }

    @Test
    public void only200And201And204And401Succeed() throws Exception {
        HttpRequest request = new HttpRequest(Request.Method.POST, "http://localhost/", new JSONObject(), new JSONObject(), null, null);
        for (int status : new int[] {200, 201, 204, 401}) {
            // Each accepted status gives a success whose result is the body parsed as JSON.
            Response response = request.parseNetworkResponse(new NetworkResponse(status, "{\"a\":1}".getBytes(), false, 0, new ArrayList<>()));
            assertTrue("status " + status, response.isSuccess());
            assertEquals(1, ((JSONObject) response.result).getInt("a"));
        }
        // An empty 204 body parses to an empty object instead of failing.
        Response empty = request.parseNetworkResponse(new NetworkResponse(204, new byte[0], false, 0, new ArrayList<>()));
        assertEquals(0, ((JSONObject) empty.result).length());
        for (int status : new int[] {202, 400, 403, 404, 500}) {
            Response response = request.parseNetworkResponse(new NetworkResponse(status, "no".getBytes(), false, 0, new ArrayList<>()));
            assertFalse("status " + status, response.isSuccess());
        }
        // A null body with an error status also comes back as a failure, not an exception.
        assertFalse(request.parseNetworkResponse(new NetworkResponse(500, null, false, 0, new ArrayList<>())).isSuccess());
    }
}
