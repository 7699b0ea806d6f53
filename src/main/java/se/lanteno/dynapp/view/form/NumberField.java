/*
 * Converts between a decimal form value and an integer progress position counted in steps above a
 * minimum, and formats results with a fixed number of decimals in US notation. The constructor
 * sets the decimals and step, scales the minimum into step units, then loads the initial value
 * through setValue2. setValue2 computes the progress and passes it to the listener and to
 * setProgress. notifyListener replays progress and text and expects a listener to be set.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

import timber.log.Timber;
import se.lanteno.dynapp.content.ContentNode;

public class NumberField implements FieldState {

    private NumberFieldListener listener;
    private int progress;
    private NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
    private String text;
    private double step;
    private int minValue;

    public NumberField(Context context, JSONObject field, ContentNode rootNode) {
        setDecimals(field.optInt("decimals", 0));
        step = field.optDouble("stepvalue", 1f);

        minValue = field.optInt("minvalue", 0);
        scaleMinimum();

        setValue2(FieldListenerRegistry.loadContent(context, field.optString("value", ""), rootNode));
    }

    // Expresses the minimum in step units.
    private void scaleMinimum() {
        minValue = (int) (minValue * getScale());
    }

    private void setDecimals(int decimals) {
        formatter.setMinimumFractionDigits(decimals);
        formatter.setMaximumFractionDigits(decimals);
    }

    private double getScale() {
        return 1.0 / step;
    }

    private String formatValue(int progress) {
        // Inverse of setValue2. With step 0.5 and minvalue 2, minValue is 4 and the scale is 2, so
        // progress 3 gives (3+4)/2 = 3.5.
        return formatter.format((progress + minValue) / getScale());
    }

    public void setProgress(int progress) {
        this.progress = progress;
        text = formatValue(progress);
        if (listener != null) {
            listener.setText(text);
        }
    }

    @Override
    public void setListener(FieldListener listener) {
        this.listener = (NumberFieldListener) listener;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public Object getValue() {
        return text;
    }

    @Override
    public Object getRawValue() {
        return getValue();
    }

    @Override
    public void setValue2(String value) {
        int p = 0;

        try {
            // Commas are stripped first, so "1,234" parses as 1234. The int cast truncates: 3.7
            // with step 0.5 gives 7 steps, minus 4 is progress 3. Unparseable text is logged and
            // leaves progress at 0.
            double d = Double.parseDouble(value.replace(",", ""));
            p = (int) (d * getScale()) - minValue;
        } catch (NumberFormatException e) {
            Timber.e(e, "Failed to set progress from value: " + value);
        }

        if (listener != null) {
            listener.setProgress(p);
        }

        setProgress(p);
    }

    public interface NumberFieldListener extends FieldListener {
        void setProgress(int progress);

        void setText(String formattedValue);
    }

    @Override
    public void notifyListener() {
        listener.setProgress(progress);
        listener.setText(text);
    }
}
