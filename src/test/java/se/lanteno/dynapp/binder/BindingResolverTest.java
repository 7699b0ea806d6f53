/*
 * Checks that BindingResolver turns a binding source, either a "$key" string or a JSON object with
 * a "type", into text or a JSON value. Every source is resolved against one JsonContent item and a
 * ScreenContext whose bus already carries a value for the event topic the sources read, so item
 * values and event values can be mixed in one source.
 */
package se.lanteno.dynapp.binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.lanteno.dynapp.AppRun;
import se.lanteno.dynapp.adapter.DefaultEventBus;
import se.lanteno.dynapp.adapter.Event;
import se.lanteno.dynapp.adapter.EventBus;
import se.lanteno.dynapp.adapter.EventBusProvider;
import se.lanteno.dynapp.adapter.EventScope;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonContent;

/** Binding sources of each type resolve through BindingResolver against a content item and the screen's bus. */
@RunWith(RobolectricTestRunner.class)
public class BindingResolverTest {

    /** A screen context: the sources read event values from its bus. */
    private static class ScreenContext extends ContextWrapper implements EventBusProvider {
        /**
         * Package-private so setUp can post to it directly; getEventBus hands the resolver this
         * same instance, so a post here is what an event source reads.
         */
        final EventBus bus = new DefaultEventBus();

        ScreenContext(Context base) {
            super(base);
        }

        @Override
        public EventBus getEventBus() {
            return bus;
        }
    }

    private ScreenContext context;
    private ContentNode item;

    @Before
    public void setUp() throws Exception {
        // As the app's start does, before any lookup reads the environment or the read state.
        AppRun.bootstrap();
        context = new ScreenContext(RuntimeEnvironment.getApplication());
        // Every field is a string, even price, seconds and stamp, so each source type parses the
        // text it reads; nick is empty so a select source has an empty value to skip.
        item = new JsonContent(new JSONObject("{\"name\":\"Ann Lee\",\"city\":\"Visby\",\"day\":\"2026-12-16\","
                + "\"price\":\"12.5\",\"code\":\"USD\",\"seconds\":\"3725\",\"stamp\":\"0\",\"nick\":\"\"}"));
        // Posted before any test runs, so a source reading this topic finds "3" at once.
        context.bus.post(new Event(EventScope.SCENE, "event:view/qty/value", "3", true, 0));
    }

    private String resolve(String source) {
        return BindingResolver.resolveString(context, source, item);
    }

    @Test
    public void sourcesOfTheFirstCommitResolve() throws Exception {
        // place is not an item key: the injections map fills it from $city, and the event
        // placeholder is read from the bus, which gives 3.
        assertEquals("Ann Lee in Visby, 3", resolve("{\"type\":\"format\",\"value\":\"#{name} in #{place}, #{event:view/qty/value}\","
                + "\"injections\":{\"place\":\"$city\"}}"));
        assertEquals("q=Ann+Lee", resolve("{\"type\":\"format\",\"value\":\"q=#{name}\",\"encoding\":\"url\"}"));
        assertEquals("16/12 2026", resolve("{\"type\":\"dateformat\",\"value\":\"day\",\"in\":\"yyyy-MM-dd\",\"out\":\"dd/MM yyyy\"}"));
        // The amount text 12.5 is shown with the symbol of the currency code and two decimals,
        // 12.50.
        assertEquals("$12.50", resolve("{\"type\":\"currency\",\"currency\":\"code\",\"amount\":\"price\"}"));
        JSONObject dict = (JSONObject) BindingResolver.resolveValue(context,
                "{\"type\":\"dictionary\",\"value\":{\"who\":\"$name\",\"n\":{\"type\":\"literal\",\"value\":5}}}", item);
        // Each dictionary value is itself a source: $name becomes text, while the literal 5 stays
        // a number, so toString prints it without quotes.
        assertEquals("{\"who\":\"Ann Lee\",\"n\":5}", dict.toString());
        assertEquals("3", resolve("$event:view/qty/value"));
        // "operations" run on the result; "fallback" stands in for nothing.
        assertEquals("ANN LEE", resolve("{\"type\":\"lookup\",\"value\":\"name\",\"operations\":[\"uppercase\"]}"));
        assertEquals("none", resolve("{\"type\":\"lookup\",\"value\":\"missing\",\"fallback\":\"none\"}"));
    }

    @Test
    public void registeredHandlersResolve() throws Exception {
        assertEquals("town", resolve("{\"type\":\"switch\",\"value\":\"$city\",\"cases\":{\"Visby\":\"town\"},\"default\":\"elsewhere\"}"));
        // The name matches no case key, so the default is returned.
        assertEquals("elsewhere", resolve("{\"type\":\"switch\",\"value\":\"$name\",\"cases\":{\"Visby\":\"town\"},\"default\":\"elsewhere\"}"));
        // Select returns the first source that gives something: $nick resolves to empty text and
        // $missing to nothing, so $name is the one used.
        assertEquals("Ann Lee", resolve("{\"type\":\"select\",\"value\":[\"$nick\",\"$missing\",\"$name\"]}"));
        // 3725 seconds is 1 hour (3600), 2 minutes (120) and 5 seconds, shown as 1:02:05.
        assertEquals("1:02:05", resolve("{\"type\":\"timeinterval\",\"value\":\"$seconds\"}"));
        assertEquals("1970-01-01", resolve("{\"type\":\"unixtime\",\"value\":\"$stamp\",\"out\":\"yyyy-MM-dd\"}"));
        assertEquals("Basic " + Base64.encodeToString("Ann Lee:pw".getBytes("UTF-8"), Base64.NO_WRAP),
                resolve("{\"type\":\"basicauth\",\"username\":\"$name\",\"password\":\"pw\"}"));
        assertNull(resolve("{\"type\":\"basicauth\",\"username\":\"$name\"}"));
        // commit writes the count before the resolve reads it from the readstate_counts
        // preferences under the given key.
        context.getSharedPreferences("readstate_counts", Context.MODE_PRIVATE).edit().putInt("news", 4).commit();
        assertEquals("4", resolve("{\"type\":\"unreadcount\",\"value\":\"news\"}"));
        long now = System.currentTimeMillis() / 1000;
        assertEquals("2 hours ago", resolve("{\"type\":\"timesince\",\"value\":\"" + (now - 7200) + "\"}"));
        // 7260 seconds is two hours and a minute ahead, so the time the test itself takes still
        // leaves more than two hours.
        assertEquals("In 2 hours", resolve("{\"type\":\"timeuntil\",\"value\":\"" + (now + 7260) + "\"}"));
        // A format reports the keys of its injections too (the form the binder registry reads).
        assertEquals("[city, name]", new java.util.TreeSet<String>(BindingResolver.getInstance().resolveKeys(
                "{\"type\":\"format\",\"value\":\"#{name}\",\"injections\":{\"place\":\"$city\"}}", item, "value")).toString());
    }
}
