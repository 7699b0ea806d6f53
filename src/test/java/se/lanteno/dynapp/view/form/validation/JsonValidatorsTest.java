/*
 * JsonValidatorFactory.create builds a validator from a name and a config object; each validator
 * checks a whole JSONObject of form values and reports the config's errormessage when it refuses
 * them.
 */
package se.lanteno.dynapp.view.form.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A form's "validation" {validator, config} checks the form's values before its action runs. */
@RunWith(RobolectricTestRunner.class)
public class JsonValidatorsTest {

    @Test
    public void formValidatorsAcceptAndRefuseTheFormValues() throws Exception {
        // field and confirmfield name the two keys whose values must match.
        JSONObject confirm = new JSONObject("{\"field\":\"pin\",\"confirmfield\":\"pin2\",\"errormessage\":\"PINs differ\"}");
        JsonValidator confirmFields = JsonValidatorFactory.create("confirmfields", confirm);
        assertTrue(confirmFields.isValid(new JSONObject("{\"pin\":\"1234\",\"pin2\":\"1234\"}")));
        assertFalse(confirmFields.isValid(new JSONObject("{\"pin\":\"1234\",\"pin2\":\"1243\"}")));
        // Equal values still fail when both are empty.
        assertFalse(confirmFields.isValid(new JSONObject("{\"pin\":\"\",\"pin2\":\"\"}")));
        assertEquals("PINs differ", confirmFields.getErrorMessage());

        // amountcurrent is a dotted path into a nested object; amountsubtract names a top-level
        // key.
        JsonValidator checkAmount = JsonValidatorFactory.create("checkamount",
                new JSONObject("{\"amountcurrent\":\"account.balance\",\"amountsubtract\":\"amount\",\"errormessage\":\"Too little\"}"));
        // A balance of 100 covers an amount of 100, leaving 0; a balance of 99 does not, and an
        // amount that is no number is refused.
        assertTrue(checkAmount.isValid(new JSONObject("{\"account\":{\"balance\":\"100\"},\"amount\":\"100\"}")));
        assertFalse(checkAmount.isValid(new JSONObject("{\"account\":{\"balance\":\"99\"},\"amount\":\"100\"}")));
        assertFalse(checkAmount.isValid(new JSONObject("{\"account\":{\"balance\":\"99\"},\"amount\":\"lots\"}")));
        assertEquals("Too little", checkAmount.getErrorMessage());

        // The transfer config holds other validators' configs under their names, here
        // confirmfields.
        JsonValidator transfer = JsonValidatorFactory.create("transfer", new JSONObject().put("confirmfields", confirm));
        assertTrue(transfer.isValid(new JSONObject("{\"pin\":\"9\",\"pin2\":\"9\"}")));
        assertFalse(transfer.isValid(new JSONObject("{\"pin\":\"9\",\"pin2\":\"8\"}")));
        // The message comes from the refusing inner validator.
        assertEquals("PINs differ", transfer.getErrorMessage());
        // With no inner config, transfer refuses even empty values.
        assertFalse(JsonValidatorFactory.create("transfer", new JSONObject()).isValid(new JSONObject()));

        // An unknown validator name accepts any values.
        assertTrue(JsonValidatorFactory.create("other", null).isValid(new JSONObject()));
    }
}
