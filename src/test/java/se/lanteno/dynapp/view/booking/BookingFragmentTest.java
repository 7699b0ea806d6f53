/*
 * Tests drive a view-booking screen end to end against a local ContentServer. openBookings serves
 * a booking response from the "shop" backend, writes the backends and screen config items, starts
 * the app and runs the backend service that makes the request. Each test then waits for texts on
 * screen and checks the ViewPager's page count; the first test also opens the add form, fills it
 * and waits for the posted request to reach the server. The server field is set only by
 * openBookings and stopped in tearDown, so every test must call openBookings first.
 */
package se.lanteno.dynapp.view.booking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import java.io.File;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.AppRun;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.server.ContentServer;
import se.lanteno.dynapp.view.auth.BackendListFragmentTest;

/**
 * A view-booking screen from the app's start shows the rooms and bookings its backend returns,
 * one page a room; its add action opens the booking form, whose Done sends the form to the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingFragmentTest {

    /**
     * Gives each test a fresh content directory for the server, removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by openBookings; tearDown throws a NullPointerException if a test never called it.
     */
    private ContentServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsARoomAPageWithItsBookingsAndTheAddActionBooks() throws Exception {
        // Two rooms, the first with one booking in the opening slot; the open hours and step give
        // the slot labels the test waits for, from 08:00 down to 09:30.
        final DynappActivity activity = openBookings("{\"stepInterval\":1800,\"openStart\":\"08:00\",\"openEnd\":\"10:00\",\"rooms\":["
                + "{\"name\":\"Blue room\",\"bookings\":[{\"id\":\"b1\",\"title\":\"Standup\",\"startTime\":\"2026-12-16T08:00\",\"endTime\":\"2026-12-16T08:30\"}]},"
                + "{\"name\":\"Red room\",\"bookings\":[]}]}");
        Application app = RuntimeEnvironment.getApplication();
        // These items are written after the screen has started and before the add action runs. The
        // subject field is required, so Done needs a value typed in before it sends.
        AppRun.putItem(app, "config-bookform.json", "{\"scrollfield\":[{\"type\":\"inputtext\",\"key\":\"subject\",\"label\":\"Subject\",\"required\":true}],"
                + "\"action\":\"backend-request\",\"config\":\"config-book.json\"}");
        // The form's backend-request posts to /requests on the same "shop" backend the bookings
        // come from.
        AppRun.putItem(app, "config-book.json", "{\"backend\":\"shop\",\"path\":\"/requests\",\"method\":\"post\",\"sendall\":true}");

        // Polls until every listed text is on screen; the first page is the first room with its
        // booking.
        AppRun.waitForTexts(activity, "Blue room", "Standup", "08:00", "09:30");
        ViewPager pager = (ViewPager) activity.findViewById(AppResources.IdRes.booking_pager);
        // One page a room, so two rooms give two pages.
        assertEquals(2, pager.getAdapter().getCount());
        // Page 1 is the second room, which has no bookings.
        pager.setCurrentItem(1);
        AppRun.waitForTexts(activity, "Red room");

        // The add menu item runs the addaction from config-booking.json, which opens the form
        // described by config-bookform.json.
        shadowOf(activity).clickMenuItem(AppResources.IdRes.add);
        // A one-element array lets the anonymous Callable hand the found dialog out, since
        // captured locals must be final.
        final AlertDialog[] form = new AlertDialog[1];
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The form may not be added yet on early polls, so each poll searches the
                // fragments again until a FormDialog's dialog is showing.
                for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof FormDialog) {
                        form[0] = (AlertDialog) ((FormDialog) fragment).getDialog();
                    }
                }
                return form[0] != null && form[0].isShowing();
            }
        });
        ((EditText) form[0].getWindow().getDecorView().findViewWithTag("subject").findViewById(AppResources.IdRes.value)).setText("Planning");
        // The positive button is the form's Done, which runs the backend-request action.
        form[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The server keeps the first posted request at /requests/1, so its presence means the post
        // arrived.
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.getBackend("shop").get("/requests/1") != null;
            }
        });
        // The stored request body carries the typed subject under the field's key.
        assertEquals("Planning", new JSONObject(server.getBackend("shop").get("/requests/1")).getString("subject"));
    }

    @Test
    public void aBookingResponseWithNoRoomsShowsNoPagesInsteadOfCrashing() throws Exception {
        // An empty rooms array is the edge case: the screen must build without any page.
        DynappActivity activity = openBookings("{\"stepInterval\":1800,\"openStart\":\"08:00\",\"openEnd\":\"10:00\",\"rooms\":[]}");
        final ViewPager pager = (ViewPager) activity.findViewById(AppResources.IdRes.booking_pager);
        // The adapter can still be null right after start, so the test polls until it is set
        // instead of asserting at once.
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getAdapter() != null;
            }
        });
        assertEquals(0, pager.getAdapter().getCount());
    }

    @Test
    public void bookingsListedOutOfOrderShowInTheirSlotsUpToTheLast() throws Exception {
        // The later booking is listed first; both must show, including the one in the final slot.
        DynappActivity activity = openBookings("{\"stepInterval\":1800,\"openStart\":\"08:00\",\"openEnd\":\"10:00\",\"rooms\":["
                + "{\"name\":\"Blue room\",\"bookings\":[{\"id\":\"b1\",\"title\":\"Wrap-up\",\"startTime\":\"2026-12-16T09:30\",\"endTime\":\"2026-12-16T10:00\"},"
                + "{\"id\":\"b2\",\"title\":\"Standup\",\"startTime\":\"2026-12-16T08:00\",\"endTime\":\"2026-12-16T08:30\"}]}]}");
        AppRun.waitForTexts(activity, "Blue room", "09:30", "Wrap-up", "Standup");
    }

    /**
     * Starts the app on a view-booking screen, with an add action, whose backend answers
     * /bookings with the response, and runs its request.
     */
    private DynappActivity openBookings(String response) throws Exception {
        // Port 0 lets the server pick a free port; it is given the key read from the sample key
        // file.
        server = new ContentServer(folder.newFolder("content"), ContentServer.readKey(new File("tools/sample-signing-key.pem")));
        server.start(0);
        // The response becomes the body the "shop" backend returns for /bookings.
        server.getBackend("shop").put("/bookings", response);
        Application app = AppRun.bootstrap();
        // Maps the backend name "shop" to the server's URL, which includes the port picked above.
        AppRun.putItem(app, "backends.json", new JSONObject().put("shop", server.getBackendUrl("shop")).toString());
        // Screen config: fetch /bookings from "shop", bind each booking's title to the cell's
        // title view, and let the add action open the booking form.
        AppRun.putItem(app, "config-booking.json", "{\"backend\":\"shop\",\"path\":\"/bookings\","
                + "\"layout\":{\"cell\":\"cell-booking\"},\"itembindings\":[{\"view\":\"title\",\"source\":\"$title\"}],"
                + "\"addaction\":{\"action\":\"view-booking-form\",\"parameter\":\"config-bookform.json\"}}");
        // The root item that opens the view-booking screen titled Rooms.
        DynappActivity activity = AppRun.start("{\"action\":\"view-booking\",\"title\":\"Rooms\","
                + "\"config\":\"config-booking.json\",\"backends\":\"backends.json\"}");
        // Runs the backend service the screen started, so its request to /bookings is made.
        BackendListFragmentTest.runBackendService(app);
        return activity;
    }
}
