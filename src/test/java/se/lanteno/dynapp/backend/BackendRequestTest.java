/*
 * Runs backend-request and related actions against a local ContentServer and reads the results on
 * a started screen whose two text views are bound to the greet request's response message and
 * status events. setUp starts the server, registers a shop backend and a secure one, writes the
 * layout and configs as items and starts the app on that screen; tearDown stops the server.
 * Answers arrive later than the action call returns, so every check waits through AppRun.waitFor
 * until the expected text or dialog shows.
 */
package se.lanteno.dynapp.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;
import android.app.AlertDialog;

import java.io.File;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.AppRun;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.server.ContentServer;

/**
 * backend-request from the app's start: the request reaches a backend on this machine and its
 * answer shows through a response action or the request's events; cached answers, and a backend
 * that asks for credentials.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendRequestTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ContentServer server;
    private DynappActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server's content lives in a temporary folder that the TemporaryFolder rule deletes
        // after each test.
        server = new ContentServer(folder.newFolder("content"), ContentServer.readKey(new File("tools/sample-signing-key.pem")));
        // Port 0 lets the system choose a free port; getBackendUrl supplies the resulting address
        // to backends.json.
        server.start(0);
        server.getBackend("shop").put("/greeting", "{\"message\":\"Hello from the backend\"}");
        Application app = AppRun.bootstrap();
        // shop is given as a plain URL and secure as an object with url, realm and handlesauth, so
        // both entry forms are registered.
        AppRun.putItem(app, "backends.json", new JSONObject()
                .put("shop", server.getBackendUrl("shop"))
                .put("secure", new JSONObject().put("url", server.getBackendUrl("secure")).put("realm", "shop").put("handlesauth", true))
                .toString());
        AppRun.putItem(app, "cell-echo.json", "{\"type\":\"linear\",\"orientation\":\"vertical\",\"width\":\"fill\",\"height\":\"wrap\",\"subviews\":["
                + "{\"type\":\"text\",\"name\":\"echo\",\"width\":\"fill\",\"height\":40},"
                + "{\"type\":\"text\",\"name\":\"status\",\"width\":\"fill\",\"height\":40}]}");
        // echo shows body.message from the greet response event and status shows the greet status
        // event.
        AppRun.putItem(app, "config-echo.json", "{\"layout\":{\"cell\":\"cell-echo.json\"},\"bindings\":["
                + "{\"view\":\"echo\",\"source\":\"$event:backend/greet/response:body.message\"},"
                + "{\"view\":\"status\",\"source\":\"$event:backend/greet/status\"}]}");
        AppRun.putItem(app, "config-greet.json", "{\"backend\":\"shop\",\"path\":\"/greeting\",\"requestid\":\"greet\"}");
        activity = AppRun.start("{\"action\":\"view-cell-wrapper\",\"config\":\"config-echo.json\",\"backends\":\"backends.json\"}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void getShowsTheResponseThroughTheEventAndPostSendsBoundValuesToAResponseAction() throws Exception {
        perform("{\"action\":\"backend-request\",\"config\":\"config-greet.json\"}");
        waitForText("echo", "Hello from the backend");
        // Once the message shows, the status event has reached success.
        assertEquals("success", text("status"));

        AppRun.putItem(activity, "config-order.json", "{\"backend\":\"shop\",\"path\":\"/orders\",\"method\":\"post\","
                + "\"bindings\":[{\"field\":\"name\",\"source\":\"$name\"},{\"field\":\"size\",\"source\":\"$size\"}],"
                + "\"responseaction\":[{\"minstatuscode\":200,\"maxstatuscode\":299,\"action\":\"show-dialog\",\"parameter\":\"$name\"}]}");
        // The literal content carries name, size and note, but only the fields named in bindings
        // are sent, so the stored order lacks note.
        perform("{\"action\":\"backend-request\",\"config\":\"config-order.json\","
                + "\"content\":{\"type\":\"literal\",\"value\":\"{\\\"name\\\":\\\"Anna\\\",\\\"size\\\":\\\"L\\\",\\\"note\\\":\\\"x\\\"}\"}}");

        // The response action matched a status between 200 and 299 and showed the bound $name in
        // the message dialog.
        waitForDialogText("messageDialog", "Anna");
        // The first order posted is kept by the test backend at /orders/1.
        JSONObject stored = new JSONObject(server.getBackend("shop").get("/orders/1"));
        assertEquals("Anna", stored.getString("name"));
        assertEquals("L", stored.getString("size"));
        assertFalse(stored.has("note"));
    }

    @Test
    public void aCachedResponseIsServedOfflineWithinStaleIfErrorUntilRemoved() throws Exception {
        // max-age=0 makes the cached answer stale at once, while stale-if-error=600 keeps it
        // usable for ten minutes if the backend fails.
        server.getBackend("shop").setCacheControl("max-age=0, stale-if-error=600");
        perform("{\"action\":\"backend-request\",\"config\":\"config-greet.json\"}");
        waitForText("status", "success");
        // With the server stopped, the next request fails and falls back on the stale cached
        // answer.
        server.stop();

        perform("{\"action\":\"backend-request\",\"config\":\"config-greet.json\"}");
        // The status event reads cache, and echo still shows the cached message.
        waitForText("status", "cache");
        assertEquals("Hello from the backend", text("echo"));

        perform("{\"action\":\"remove-backend-cache\",\"config\":\"config-greet.json\"}");
        perform("{\"action\":\"backend-request\",\"config\":\"config-greet.json\"}");
        // After remove-backend-cache the failed request has nothing to fall back on and its status
        // is error.
        waitForText("status", "error");
        // Offline with nothing cached, a request with response actions shows the offline message.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppRun.putItem(activity, "config-greet-dialog.json", "{\"backend\":\"shop\",\"path\":\"/greeting\","
                + "\"responseaction\":[{\"minstatuscode\":200,\"maxstatuscode\":299,\"action\":\"show-dialog\",\"parameter\":\"$message\"}]}");
        perform("{\"action\":\"backend-request\",\"config\":\"config-greet-dialog.json\"}");
        // The response action here shows the offline message instead of a backend answer.
        waitForDialogText("messageDialog", "No internet connection. Try again later.");
    }

    @Test
    public void anUnauthorizedAnswerAsksForCredentialsAndRetriesWithThem() throws Exception {
        // The secure backend requires credentials in the Authorization header for realm shop
        // before it serves the Alice greeting.
        server.getBackend("secure").requireCredentials("Authorization", "shop", "\\alice:secret")
                .put("/greeting", "{\"message\":\"Hello, Alice\"}");
        AppRun.putItem(activity, "config-secure.json", "{\"backend\":\"secure\",\"path\":\"/greeting\",\"requestid\":\"greet\"}");

        // The first request is refused, and the app shows a dialog tagged authdialog with username
        // and password fields.
        perform("{\"action\":\"backend-request\",\"config\":\"config-secure.json\"}");
        final AlertDialog dialog = (AlertDialog) waitForDialog("authdialog");
        ((EditText) dialog.findViewById(AppResources.IdRes.username)).setText("alice");
        ((EditText) dialog.findViewById(AppResources.IdRes.password)).setText("secret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Pressing the positive button retries with the entered credentials; config-secure uses
        // requestid greet, so its answer reaches echo through the same bindings.
        waitForText("echo", "Hello, Alice");
    }

    /** Performs an action from the screen in the foreground, as its cells and buttons do. */
    private void perform(String json) throws Exception {
        new Action.Builder().applyJson(activity, new JSONObject(json), null).build(activity).perform(activity);
        // The condition is true from the start, so this wait ends after its first check; it only
        // gives AppRun.waitFor that one pass before the caller goes on.
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });
    }

    private String text(String name) {
        // Cell views are found by tag, which carries the name from the cell layout, e.g. echo or
        // status.
        return ((TextView) activity.getWindow().getDecorView().findViewWithTag(name)).getText().toString();
    }

    private void waitForText(final String name, final String expected) throws Exception {
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(text(name));
            }
        });
    }

    /**
     * Waits until the fragment with this tag exists and its dialog is showing, then returns that
     * dialog; a one-element array carries it out of the anonymous Callable, which can only capture
     * final locals.
     */
    static Dialog waitForDialog(final FragmentActivity activity, final String tag) throws Exception {
        final Dialog[] shown = new Dialog[1];
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
                shown[0] = fragment != null ? fragment.getDialog() : null;
                return shown[0] != null && shown[0].isShowing();
            }
        });
        return shown[0];
    }

    private Dialog waitForDialog(String tag) throws Exception {
        return waitForDialog(activity, tag);
    }

    /**
     * The message text is polled after the dialog shows; a missing message view counts as not yet
     * matching.
     */
    private void waitForDialogText(String tag, final String expected) throws Exception {
        final Dialog dialog = waitForDialog(tag);
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView message = (TextView) dialog.findViewById(android.R.id.message);
                return message != null && expected.equals(message.getText().toString());
            }
        });
    }
}
