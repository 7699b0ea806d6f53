/*
 * Date offset registered under the name "add" that moves a calendar forward by the given number of
 * days.
 */
package se.lanteno.dynapp.action.datepicker;

import java.util.Calendar;

class AddDateOffset implements DateOffset {

    @Override
    public String getName() {
        return "add";
    }

    @Override
    public void apply(Calendar calendar, int daysOffset) {
        calendar.add(Calendar.DATE, daysOffset);
    }

}
