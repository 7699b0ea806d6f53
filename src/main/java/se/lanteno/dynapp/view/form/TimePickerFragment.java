/*
 * Shows a 24-hour TimePickerDialog seeded with the hour and minute from the fragment arguments,
 * and passes the chosen time to a TimeSetListener. newInstance stores the start values in the
 * argument Bundle, and onCreateDialog reads them.
 */
package se.lanteno.dynapp.view.form;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener 
{

    public interface TimeSetListener
    {
        void onTimeChosen(int hour, int minute);
    }

    /**
     * This is not kept in the arguments, so a new instance has no listener until setListener is
     * called; until then onTimeSet ignores the chosen time.
     */
    private TimeSetListener listener = null;
	
    public void setListener(TimeSetListener listener)
    {
        this.listener = listener;
    }

    public static TimePickerFragment newInstance(int hour, int minute)
    {
        TimePickerFragment pickFrag = new TimePickerFragment();

        Bundle args = new Bundle();
        args.putInt("hour", hour);
        args.putInt("minute", minute);
        pickFrag.setArguments(args);

        return pickFrag;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
    	Bundle args = getArguments();
    	int hour = args.getInt("hour");
    	int minute = args.getInt("minute");
    	
        return new TimePickerDialog(getActivity(), this, hour, minute, true);
    }

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		 if (listener != null)
	            listener.onTimeChosen(hourOfDay, minute);
	}

}
