package se.lanteno.dynapp.action.datepicker;

import java.util.Calendar;

/**
 * Moves the date back by the given number of days, the reverse of "add".
 */
class SubtractDateOffset implements DateOffset {
    @Override
    public String getName() {
        return "subtract";
    }

    @Override
    public void apply(Calendar calendar, int daysOffset) {
        calendar.add(Calendar.DATE, -daysOffset);
    }
}
