/*
 * Checks PatternMatcher, built from one link rule's JSON: its pattern must match the whole link,
 * and the rule's other fields stay readable through getJson.
 */
package se.lanteno.dynapp.binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A link rule of root.json's "linkhandler" item matches whole links and carries its action. */
@RunWith(RobolectricTestRunner.class)
public class PatternMatcherTest {

    @Test
    public void ruleMatchesWholeLinksOnly() throws Exception {
        PatternMatcher rule = new PatternMatcher(new JSONObject(
                "{\"pattern\":\"https://example\\\\.org/news/\\\\d+\",\"action\":\"open\",\"parameter\":\"$url\"}"));

        assertTrue(rule.matches("https://example.org/news/12"));
        // A longer link fails although its start matches, so the match covers the whole string.
        assertFalse(rule.matches("https://example.org/news/12/comments"));
        assertFalse(rule.matches(null));
        assertEquals("$url", rule.getJson().getString("parameter"));
    }

    @Test(expected = JSONException.class)
    public void ruleWithoutPatternIsRefused() throws Exception {
        // With no pattern the constructor itself throws.
        new PatternMatcher(new JSONObject("{\"action\":\"open\"}"));
    }
}
