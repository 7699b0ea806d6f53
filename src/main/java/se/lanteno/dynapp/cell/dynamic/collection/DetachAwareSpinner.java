package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.widget.SpinnerAdapter;

public class DetachAwareSpinner extends AppCompatSpinner {

    public DetachAwareSpinner(Context context) {
        super(context);
        // The default spinner background is removed.
        setBackground(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        SpinnerAdapter adapter = getAdapter();
        // On detach a DropDownAdapter is told to reload; other adapters are left alone.
        if (adapter instanceof DropDownAdapter) {
            ((DropDownAdapter)adapter).reload();
        }
    }
}
