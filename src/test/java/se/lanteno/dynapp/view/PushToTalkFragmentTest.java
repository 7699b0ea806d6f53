package se.lanteno.dynapp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import se.lanteno.dynapp.AppBootstrap;
import se.lanteno.dynapp.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandlerFactory2;
import se.lanteno.dynapp.AppResources;

/** A view-ptt screen records while its button is held and uploads the recording on release. */
@RunWith(RobolectricTestRunner.class)
public class PushToTalkFragmentTest {

    private final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<String>();
    private HttpServer server;
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        // The data objects backend is on the app's server: the base URL setting points at this one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body.toString("UTF-8"));
                byte[] reply = "{}".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            }
        });
        server.start();
        // The app bootstraps its bundled content (root.json names the backends) before any screen opens.
        AppBootstrap.bootstrap(RuntimeEnvironment.getApplication());
        AppConfig.configureFromUri(RuntimeEnvironment.getApplication(),
                "event-switch://?hostname=127.0.0.1:" + server.getAddress().getPort());
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void releasingTheButtonUploadsTheRecordingWithItsSender() throws Exception {
        JSONObject json = new JSONObject()
                .put("action", "view-ptt")
                .put("config", new JSONObject().put("type", "literal").put("value", "{\"backend\":\"dataobjects\",\"path\":\"/ptt/\",\"sender\":\"Anna\"}"));
        Action action = new Action.Builder().applyJson(activity, json, null, false).build(activity);
        Fragment ptt = ActionHandlerFactory2.getActionHandler(activity).getDialogFragment(action);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ptt).commitNow();

        View button = ptt.getView().findViewById(AppResources.IdRes.record_stop);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 1500, MotionEvent.ACTION_UP, 0, 0, 0));

        String file = requests.poll(10, TimeUnit.SECONDS);
        assertNotNull(file);
        assertTrue(file.startsWith("PUT ") && file.contains("/dataobjects/ptt/") && file.contains("/audio.m4a"));
        requests.poll(10, TimeUnit.SECONDS);
        String metadata = requests.poll(10, TimeUnit.SECONDS);
        assertNotNull(metadata);
        JSONObject sent = new JSONObject(metadata.substring(metadata.indexOf('{')));
        assertEquals("Anna", sent.getString("sender"));
    }
}
