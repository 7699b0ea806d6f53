/*
 * Shows a DatePickerDialog seeded from fragment arguments and passes the picked year, zero-based
 * month and day to a DateSetListener. newInstance stores the start date in the argument Bundle,
 * and onCreateDialog reads it back.
 */
package se.lanteno.dynapp.view.form;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener 
{

    public interface DateSetListener
    {
        void onDateChosen(int year, int monthOfYear, int dayOfMonth);
    }

    public static DatePickerFragment newInstance(int year, int month, int day)
    {
        DatePickerFragment pickFrag = new DatePickerFragment();

        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", month);
        args.putInt("day", day);
        pickFrag.setArguments(args);

        return pickFrag;
    }

    /**
     * This is a plain field and is not kept in the arguments, so it must be set on each instance;
     * until then onDateSet drops the chosen date.
     */
    private DateSetListener listener = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
    	Bundle args = getArguments();
    	int year = args.getInt("year");
    	int month = args.getInt("month");
    	int day = args.getInt("day");
    	
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }
    
    public void setListener(DateSetListener listener)
    {
        this.listener = listener;
    }

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
        if (listener != null)
             listener.onDateChosen(year, month, day);
	}

}
