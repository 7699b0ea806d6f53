/*
 * End-to-end checks that start the app through AppRun: each test stores its data items in a
 * freshly bootstrapped app, starts a root action, and waits until the screen shows the expected
 * texts. List rows pick their cell from their item and get values from bindings of many source
 * types; images come from a stored item or from a local HTTP server that one test starts and the
 * @After step stops. Other tests tap a button cell, route a link through link rules, show every
 * fixed cell key, and flip a card cell.
 */
package se.lanteno.dynapp.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.lanteno.dynapp.AppRun;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.adapter.Event;
import se.lanteno.dynapp.adapter.EventScope;
import se.lanteno.dynapp.binder.LinkHandler;

/**
 * From the app's start: a list's cells carry values of each source type and images from a stored
 * item and from a URL, a viewcell-button's tap performs its action, a link rule opens its screen,
 * and the fixed cell keys each show their cell.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CellsFromStartTest {

    /**
     * Decoded once and used both as a stored data item and as the HTTP response body.
     */
    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", Base64.DEFAULT);

    /**
     * Only set by serveImage, so stopServer has nothing to stop in tests that serve no image.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    // Job: a list's cells show values of each source type, and images from a stored item and a URL.

    @Test
    public void listCellsCarryEachSourceTypeAndImages() throws Exception {
        // Served before the items are written, since rows.json embeds the server's base address in
        // one row.
        String base = serveImage();
        Application app = AppRun.bootstrap();
        AppRun.putItem(app, "photo.png", PNG);
        AppRun.putItem(app, "greet.js", "function greet(a) { return 'Hi ' + a.who; }");
        // Each row names its own cell key; the first row has a stored picture, the third a photo
        // URL, and the second neither.
        AppRun.putItem(app, "rows.json", "{\"items\":["
                + "{\"cell\":\"cell-three-rows_with_image\",\"name\":\"Lighthouse\",\"day\":\"2026-12-16\",\"price\":\"12.5\",\"code\":\"USD\",\"picture\":\"photo.png\"},"
                + "{\"cell\":\"cell-two-column\",\"name\":\"Museum\"},"
                + "{\"cell\":\"cell-default\",\"name\":\"Harbour\",\"photo\":\"" + base + "/harbour.png\"}]}");
        // "$cell" picks each row's cell from that row's key. The kind injection is plain text, not
        // a $ key, so a title reads, for example, Lighthouse (place). Both image bindings target
        // one tag: the first gives a stored item name, the second a URL.
        AppRun.putItem(app, "config-rows.json", "{\"content\":\"rows.json\",\"layout\":{\"cell\":\"$cell\",\"rowheight\":\"wrap\"},\"itembindings\":["
                + "{\"view\":\"title\",\"source\":{\"type\":\"format\",\"value\":\"#{name} (#{kind})\",\"injections\":{\"kind\":\"place\"}}},"
                + "{\"view\":\"detail1\",\"source\":{\"type\":\"dateformat\",\"value\":\"day\",\"in\":\"yyyy-MM-dd\",\"out\":\"dd/MM yyyy\"}},"
                + "{\"view\":\"detail2\",\"source\":{\"type\":\"currency\",\"currency\":\"code\",\"amount\":\"price\"}},"
                + "{\"view\":\"detail3\",\"source\":{\"type\":\"javascript\",\"script\":\"greet.js\",\"function\":\"greet\",\"argument\":{\"who\":\"$name\"}}},"
                + "{\"view\":\"subtitle\",\"source\":{\"type\":\"dictionary\",\"value\":{\"at\":\"$name\"}}},"
                + "{\"view\":\"righttitle\",\"source\":\"$event:view/qty/value\"},"
                + "{\"view\":\"image\",\"source\":{\"type\":\"lookup\",\"value\":\"picture\"}},"
                + "{\"view\":\"image\",\"source\":{\"type\":\"lookup\",\"url\":\"photo\"}}]}");

        final DynappActivity screen = AppRun.start("{\"action\":\"view-list\",\"title\":\"Rows\",\"config\":\"config-rows.json\"}");
        // These texts come from different rows: date, price and script result from the first, the
        // dictionary as JSON text from the second, and the third row's title.
        AppRun.waitForTexts(screen, "Lighthouse (place)", "16/12 2026", "$12.50", "Hi Lighthouse", "{\"at\":\"Museum\"}", "Harbour (place)");
        screen.getEventBus().post(new Event(EventScope.SCENE, "event:view/qty/value", "3 left", true, 0));
        AppRun.waitForTexts(screen, "3 left");

        View root = screen.getWindow().getDecorView();
        // Two parents up from the title text is the row's cell, which holds the image view.
        final ImageView stored = (ImageView) ((View) AppRun.findShownText(root, "Lighthouse (place)").getParent().getParent()).findViewWithTag("image");
        final ImageView fromUrl = (ImageView) ((View) AppRun.findShownText(root, "Harbour (place)").getParent().getParent()).findViewWithTag("image");
        // The stored image is already there when the texts are, while the URL image comes over
        // HTTP and is polled for.
        assertNotNull(stored.getDrawable());
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fromUrl.getDrawable() != null;
            }
        });
    }

    // Job: a script binding that returns nothing for one row leaves that row's view empty, and the other rows show their values.

    @Test
    public void scriptReturningNothingForOneRowLeavesTheOtherRowsShown() throws Exception {
        Application app = AppRun.bootstrap();
        // pick returns nothing for the Museum row, so that row's title binding has no value.
        AppRun.putItem(app, "pick.js", "function pick(a) { if (a.who != 'Museum') { return 'Visit ' + a.who; } }");
        AppRun.putItem(app, "visits.json", "{\"items\":[{\"name\":\"Lighthouse\"},{\"name\":\"Museum\"},{\"name\":\"Harbour\"}]}");
        AppRun.putItem(app, "config-visits.json", "{\"content\":\"visits.json\",\"layout\":{\"cell\":\"cell-default\",\"rowheight\":\"wrap\"},\"itembindings\":["
                + "{\"view\":\"title\",\"source\":{\"type\":\"javascript\",\"script\":\"pick.js\",\"function\":\"pick\",\"argument\":{\"who\":\"$name\"}}}]}");

        DynappActivity screen = AppRun.start("{\"action\":\"view-list\",\"title\":\"Visits\",\"config\":\"config-visits.json\"}");

        // The other two rows still show their texts despite the empty result for the Museum row.
        AppRun.waitForTexts(screen, "Visit Lighthouse", "Visit Harbour");
    }

    // Job: a viewcell-button shows its label and its tap performs its action.

    @Test
    public void viewCellButtonTapPerformsItsAction() throws Exception {
        Application app = AppRun.bootstrap();
        // One column 300 wide holding a 48-high button cell and a 100-high image cell, each
        // reading its own config item.
        AppRun.putItem(app, "config-layout.json", "{\"layout\":{\"children\":[{\"width\":300,\"views\":["
                + "{\"view\":\"viewcell-button\",\"height\":48,\"config\":\"config-button.json\"},"
                + "{\"view\":\"viewcell-image\",\"height\":100,\"config\":\"config-image.json\"}]}]}}");
        // The content here is a JSON string, not an item name; its title fills the label, giving
        // Open About, and $title passes About on to the next screen.
        AppRun.putItem(app, "config-button.json", "{\"label\":{\"type\":\"format\",\"value\":\"Open #{title}\"},"
                + "\"content\":\"{\\\"title\\\":\\\"About\\\"}\",\"action\":\"view-text\",\"parameter\":\"about.txt\",\"title\":\"$title\"}");
        AppRun.putItem(app, "config-image.json", "{\"bindings\":[{\"view\":\"image\",\"source\":{\"type\":\"literal\",\"value\":\"photo.png\"}}]}");
        AppRun.putItem(app, "photo.png", PNG);

        DynappActivity screen = AppRun.start("{\"action\":\"view-linear-layout\",\"title\":\"Layout\",\"config\":\"config-layout.json\"}");
        AppRun.waitForTexts(screen, "Open About");
        View button = AppRun.findShownText(screen.getWindow().getDecorView(), "Open About");
        ImageView image = (ImageView) screen.getWindow().getDecorView().findViewWithTag("image");
        // The image cell's literal names the stored photo.png item, so it has a drawable.
        assertNotNull(image.getDrawable());

        button.performClick();
        // The tap started an activity; its intent is taken from the application's shadow and
        // shown, and the new text screen must show the title and its content.
        Intent next = shadowOf(app).getNextStartedActivity();
        AppRun.waitForTexts(AppRun.show(next), "About", "This is the sample content");
    }

    // Job: a link is handled by the first rule of root.json's "linkhandler" that matches it.

    @Test
    public void linkRuleOpensItsScreen() throws Exception {
        // The link handler keeps the rules of an earlier test's application, as a new process would not.
        Field handler = LinkHandler.class.getDeclaredField("instance");
        // setAccessible lets the reflective write go through whatever access the field declares;
        // the null target of set works because the field is static.
        handler.setAccessible(true);
        handler.set(null, null);
        Application app = AppRun.bootstrap();
        // Rules are tried in order, so the page link takes the first rule, opening hours.txt with
        // its title set to the link itself through $url; the catch-all second rule only serves
        // links the first does not match.
        AppRun.putItem(app, "links.json", "{\"rules\":["
                + "{\"pattern\":\"https://example\\\\.org/page/(.*)\",\"action\":\"view-text\",\"parameter\":\"hours.txt\",\"title\":\"$url\"},"
                + "{\"pattern\":\".*\",\"action\":\"view-text\",\"parameter\":\"about.txt\"}]}");
        AppRun.start("{\"action\":\"view-tabs\",\"config\":\"config-tabs.json\",\"theme\":\"theme.json\",\"linkhandler\":\"links.json\"}");

        DynappActivity shown = AppRun.perform("{\"action\":\"handle-link\",\"parameter\":\"https://example.org/page/hours\"}");

        AppRun.waitForTexts(shown, "https://example.org/page/hours", "Old town: always open");
    }

    // Job: each fixed cell key shows its cell with the bound title.

    @Test
    public void fixedCellsEachShow() throws Exception {
        // Twenty cell keys, each shown in its own row in this order.
        String[] keys = {"cell-default", "cell-default_without_icon", "cell-single_line", "cell-center", "cell-center_invers",
                "cell-two-column", "cell-three-rows_with_image", "cell-index_image_title_subtitle", "gridcell-image_title",
                "gridcell-card", "gridcell-london", "gridcell-center", "popup-default", "popup-image_title", "page-image", "page-business-card",
                "page-card", "cell-tooltip-default", "cell-weatherforecast", "cell-picker"};
        StringBuilder items = new StringBuilder();
        for (String key : keys) {
            // Every item uses its key as cell, name and description, so the key is both the row's
            // layout and its visible text; the comma is left out before the first item.
            items.append(items.length() == 0 ? "" : ",").append("{\"cell\":\"").append(key).append("\",\"name\":\"").append(key).append("\",\"description\":\"").append(key).append("\",\"date\":\"2026-12-16\",\"condition\":\"1\",\"high\":\"5\",\"low\":\"-2\"}");
        }
        Application app = AppRun.bootstrap();
        AppRun.putItem(app, "cells.json", "{\"items\":[" + items + "]}");
        // The name is bound to four tags, so whichever title view a cell has shows its key.
        AppRun.putItem(app, "config-cells.json", "{\"content\":\"cells.json\",\"layout\":{\"cell\":\"$cell\",\"rowheight\":\"wrap\"},"
                + "\"itembindings\":[{\"view\":\"title\",\"source\":\"$name\"},{\"view\":\"fronttitle\",\"source\":\"$name\"},"
                + "{\"view\":\"message\",\"source\":\"$name\"},{\"view\":\"righttitle\",\"source\":\"$name\"}]}");

        DynappActivity screen = AppRun.start("{\"action\":\"view-list\",\"config\":\"config-cells.json\"}");
        AppRun.waitForTexts(screen, keys[0]);
        // Three parents up from the first row's text is the ListView, given the default cell's
        // nesting.
        ListView list = (ListView) AppRun.findShownText(screen.getWindow().getDecorView(), keys[0]).getParent().getParent().getParent();
        for (int i = 0; i < keys.length; i++) {
            // A ListView only builds views for rows near the screen, so each row is selected to
            // bring it into view before its text is awaited.
            list.setSelection(i);
            AppRun.waitForTexts(screen, keys[i]);
            // Each text of the cell is drawn in a colour of the built-in theme, not a transparent one.
            ArrayList<View> shown = new ArrayList<>();
            screen.getWindow().getDecorView().findViewsWithText(shown, keys[i], View.FIND_VIEWS_WITH_TEXT);
            for (View text : shown) {
                // Alpha 0 would make the text invisible; the key is the failure message, so a
                // failure names its cell.
                assertNotEquals(keys[i], 0, Color.alpha(((TextView) text).getCurrentTextColor()));
            }
        }
    }

    // Job: a page-card's flip button turns it to its rear side.

    @Test
    public void pageCardFlipsToItsRear() throws Exception {
        Application app = AppRun.bootstrap();
        AppRun.putItem(app, "cards.json", "{\"items\":[{\"front\":\"Front side\",\"rear\":\"Rear side\"}]}");
        AppRun.putItem(app, "config-cards.json", "{\"content\":\"cards.json\",\"layout\":{\"cell\":\"page-card\",\"rowheight\":\"wrap\"},"
                + "\"itembindings\":[{\"view\":\"fronttitle\",\"source\":\"$front\"},{\"view\":\"reartitle\",\"source\":\"$rear\"}]}");

        DynappActivity screen = AppRun.start("{\"action\":\"view-list\",\"config\":\"config-cards.json\"}");
        AppRun.waitForTexts(screen, "Front side");
        FlipCard card = (FlipCard) screen.getWindow().getDecorView().findViewWithTag("frontframe").getParent();
        // The front accessory image acts as the flip button.
        card.findViewWithTag("frontaccessoryimage").performClick();

        AppRun.waitForTexts(screen, "Rear side");
        // Child 1 is the rear side; child 0 would still be the front.
        assertEquals(1, card.getDisplayedChild());
    }

    private String serveImage() throws IOException {
        // Port 0 lets the system choose a free port on the loopback address; a backlog of 0 uses
        // the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().add("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, PNG.length);
                OutputStream out = exchange.getResponseBody();
                out.write(PNG);
                out.close();
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort();
    }
}
