/*
 * A named day-offset operation that changes a calendar in place; its name is the key that selects
 * it.
 */
package se.lanteno.dynapp.action.datepicker;

import java.util.Calendar;

interface DateOffset {

    String getName();

    void apply(Calendar calendar, int days);
}
