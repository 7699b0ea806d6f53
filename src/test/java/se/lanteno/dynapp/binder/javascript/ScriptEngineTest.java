package se.lanteno.dynapp.binder.javascript;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A script's global function is called with a JSON argument and its result comes back as JSON or text. */
@RunWith(RobolectricTestRunner.class)
public class ScriptEngineTest {

    private static final String SCRIPT =
            "function total(order) {"
            + "  var sum = 0;"
            + "  for (var i = 0; i < order.items.length; i++) { sum += order.items[i].price; }"
            + "  return { customer: order.customer.name, sum: sum, names: order.items.map(function (x) { return x.name; }) };"
            + "}"
            + "function count(order) { return order.items.length; }";

    @Test
    public void callsFunctionOfScriptAndReturnsItsResult() throws Exception {
        ScriptEngine engine = new ScriptEngine(SCRIPT);
        JSONObject order = new JSONObject("{\"customer\":{\"name\":\"Ann\"},"
                + "\"items\":[{\"name\":\"tea\",\"price\":3},{\"name\":\"cake\",\"price\":4.5}]}");

        JSONObject result = (JSONObject) engine.call("total", order);

        assertEquals("Ann", result.getString("customer"));
        assertEquals(7.5, result.getDouble("sum"), 0);
        assertEquals("[\"tea\",\"cake\"]", result.getJSONArray("names").toString());
        // A number comes back in its string form; the cached function is called a second time.
        assertEquals("2", engine.call("count", order));
        assertEquals("2", engine.call("count", order));
        engine.release();
    }
}
