/*
 * Checks DatePickerFragment opened the way a date field opens it: newInstance stores the date, the
 * FragmentManager shows it, the dialog starts on that date, and the positive button passes the
 * date to the listener.
 */
package se.lanteno.dynapp.view.form;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.DatePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The date picker opens the way a date field opens it: shown through the activity's
 * FragmentManager, which calls the fragment's onCreateDialog with the arguments newInstance set.
 */
@RunWith(RobolectricTestRunner.class)
public class DatePickerFragmentTest {

    @Test
    public void fragmentManagerShowsPickerAtGivenDateAndReportsChoice() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A three-element array lets the anonymous listener record year, month and day.
        final int[] chosen = new int[3];

        // Months count from zero as in DatePicker, so 1 is February; day 29 exists only because
        // the year is a leap year, so the picker keeps it unchanged.
        DatePickerFragment picker = DatePickerFragment.newInstance(2024, 1, 29);
        picker.setListener(new DatePickerFragment.DateSetListener() {
            @Override
            public void onDateChosen(int year, int monthOfYear, int dayOfMonth) {
                chosen[0] = year;
                chosen[1] = monthOfYear;
                chosen[2] = dayOfMonth;
            }
        });
        picker.show(activity.getSupportFragmentManager(), "datePicker");
        // show only queues a transaction; running it makes onCreateDialog run, so getDialog is not
        // null below.
        activity.getSupportFragmentManager().executePendingTransactions();

        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        assertTrue(dialog.isShowing());
        DatePicker datePicker = dialog.getDatePicker();
        assertEquals(2024, datePicker.getYear());
        assertEquals(1, datePicker.getMonth());
        assertEquals(29, datePicker.getDayOfMonth());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main looper, so a callback queued by the click has run before
        // the check.
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new int[]{2024, 1, 29}, chosen);
    }
}
