/*
 * Looks up named field validators through ValidatorFactory.getProvider for the application and
 * checks, per rule, one or more values it accepts and refuses.
 */
package se.lanteno.dynapp.view.form.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A field's "validation" name finds its rule through the provider the app settings name. */
@RunWith(RobolectricTestRunner.class)
public class FieldValidatorsTest {

    /**
     * Each call fetches the provider anew; the helper only keeps the assertions short.
     */
    private static FieldValidator named(String name) {
        return ValidatorFactory.getProvider(RuntimeEnvironment.getApplication()).getValidator(name);
    }

    @Test
    public void namedFieldValidatorsAcceptAndRefuseByTheirRule() {
        assertTrue(named("IsPersonalName").isValid("Anna-Lena O'Brien"));
        // A semicolon is refused, and so is an empty name.
        assertFalse(named("IsPersonalName").isValid("Anna; DROP"));
        assertFalse(named("IsPersonalName").isValid(""));

        // Digits joined by dashes pass; a space between digit groups is refused.
        assertTrue(named("IsBankAccount").isValid("8327-9-12345678901234567890"));
        assertFalse(named("IsBankAccount").isValid("1234 5678"));
        assertEquals("Value is not a valid bank account.", named("IsBankAccount").getErrorMessage());

        assertTrue(named("IsAmount").isValid("250"));
        // In these cases only a whole number above zero passes: zero and a decimal are refused.
        assertFalse(named("IsAmount").isValid("0"));
        assertFalse(named("IsAmount").isValid("12.50"));

        assertTrue(named("IsMSISDN").isValid("46701234567"));
        // A leading plus is refused, and six digits are too few.
        assertFalse(named("IsMSISDN").isValid("+46701234567"));
        assertFalse(named("IsMSISDN").isValid("123456"));

        assertTrue(named("IsAccount").isValid("1234-5678"));
        // Seventeen digits are refused, and so is a letter among digits.
        assertFalse(named("IsAccount").isValid("12345678901234567"));
        assertFalse(named("IsAccount").isValid("12a4"));

        // A name no provider knows lets every value through.
        assertTrue(named("IsSomethingElse").isValid(""));
    }
}
