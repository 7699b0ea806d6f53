/*
 * Builds a FormFieldManager from a JSON field list with a stub host and empty content, then reads
 * its state after three steps: the fields' own values, setValues, and clearValues. The checks
 * cover how each field type reports its value (string, Boolean or Long) and how isDirty follows
 * the fields' rules.
 */
package se.lanteno.dynapp.view.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.content.JsonContent;

/**
 * A form's field group reports each field's value under its key, takes saved values back,
 * refuses what a field's rule refuses, and clears on reset.
 */
@RunWith(RobolectricTestRunner.class)
public class FormFieldManagerTest {

    @Test
    public void fieldsReportValuesTakeSavedValuesBackAndClear() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Only fields with a key report a value; the text and button fields have none, which is
        // why seven fields give five entries. The time field's value is a millisecond count.
        JSONArray fields = new JSONArray("["
                + "{\"type\":\"text\",\"value\":\"Welcome\"},"
                + "{\"type\":\"inputtext\",\"key\":\"name\",\"required\":true,\"value\":\"Anna\"},"
                + "{\"type\":\"inputnumber\",\"key\":\"account\",\"validation\":\"IsAccount\",\"value\":\"1234-5\"},"
                + "{\"type\":\"inputcheckbox\",\"key\":\"agree\",\"value\":\"true\"},"
                + "{\"type\":\"inputslider\",\"key\":\"level\",\"minvalue\":0,\"maxvalue\":10,\"value\":\"4\"},"
                + "{\"type\":\"inputtime\",\"key\":\"when\",\"value\":\"86400000\"},"
                + "{\"type\":\"button\",\"label\":\"Send\",\"action\":\"backend-request\"}]");
        // The stub host always returns an empty state and true for isDirty, so the results below
        // come from the manager itself.
        FormStateful host = new FormStateful() {
            @Override
            public JSONObject getStateJson() {
                return new JSONObject();
            }

            @Override
            public boolean isDirty() {
                return true;
            }
        };
        FormFieldManager form = new FormFieldManager(ScreenType.DETAIL, host, new FieldListenerRegistry());
        // Empty content, so each field starts from its own "value".
        form.initialize(app, fields, new JsonContent(new JSONObject()));

        JSONObject state = form.getStateJson();
        assertEquals("Anna", state.get("name"));
        assertEquals("1234-5", state.get("account"));
        // The checkbox turns "true" into a Boolean, the slider keeps the string "4", and the time
        // field turns its text into a Long.
        assertEquals(Boolean.TRUE, state.get("agree"));
        assertEquals("4", state.get("level"));
        assertEquals(86400000L, state.get("when"));
        assertEquals(5, state.length());
        assertTrue(form.isDirty());

        // Every keyed field gets a new value; "12ab" breaks the account field's rule.
        form.setValues(new JSONObject("{\"name\":\"Bo\",\"account\":\"12ab\",\"agree\":false,\"level\":\"7\",\"when\":0}"));
        state = form.getStateJson();
        assertEquals("Bo", state.get("name"));
        assertEquals("12ab", state.get("account"));
        assertEquals(Boolean.FALSE, state.get("agree"));
        assertEquals("7", state.get("level"));
        assertEquals(0L, state.get("when"));
        assertFalse(form.isDirty()); // IsAccount refuses "12ab"

        // After clearing, text fields read empty, the checkbox false and the slider "0", its
        // minvalue here; the time field is not checked.
        form.clearValues();
        state = form.getStateJson();
        assertEquals("", state.get("name"));
        assertEquals("", state.get("account"));
        assertEquals(Boolean.FALSE, state.get("agree"));
        assertEquals("0", state.get("level"));
        assertFalse(form.isDirty()); // the name is required
    }
}
