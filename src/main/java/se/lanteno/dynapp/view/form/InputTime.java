/*
 * Shows a label with a formatted date and time, and lets the user change them through picker
 * dialogs. Tapping opens the date picker when the date is shown; after a date is picked, the time
 * picker follows if the time is shown too. Picked values go to a DateField, which reports the
 * result back through onDateChanged. That callback copies the result into the view's own Calendar
 * and reformats both texts, so the texts follow the field state rather than the pickers. Pickers
 * open only when the constructor's context is a FragmentActivity. The nested factory registers
 * "inputtime".
 */
package se.lanteno.dynapp.view.form;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.AppResources.IdRes;
import se.lanteno.dynapp.AppResources.LayoutIds;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ThemeViewStyler;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.helpers.SetUtils;

/**
 * Date & time picker widget.
 */
public class InputTime extends LinearLayout implements DateField.DateListener, TimePickerFragment.TimeSetListener, DatePickerFragment.DateSetListener, FormField {
    private TextView label, dateText;
    private TextView timeText;

    /**
     * Created in init, so refreshTexts, onDateChanged and both pickers need init to have run
     * first.
     */
    private Calendar calendar;
    private View dateTimeContainer;

    /**
     * Kept for the FragmentActivity check. A wrapped context fails that check, and then no picker
     * opens.
     */
    private Context context;

    private boolean showDate;
    private boolean showTime;
    private DateField fieldState;
    private DateFormat dateFormat;
    private DateFormat timeFormat;
    private JSONObject config;

    public InputTime(Context context) {
        super(context);
        initViews(context);
    }

    public InputTime(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    @TargetApi(11)
    public InputTime(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        // These Android helpers follow the device's locale, and the time format also follows the
        // 12/24-hour setting.
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        LayoutInflater.from(getContext()).inflate(LayoutIds.input_time_layout, this, true);
        this.label = (TextView) findViewById(IdRes.label);
        this.dateText = (TextView) findViewById(IdRes.date_text);
        this.timeText = (TextView) findViewById(IdRes.time_text);
        this.dateTimeContainer = findViewById(IdRes.datetimecontainer);
    }

    @Override
    public FieldListener getFieldStateListener() {
        return this;
    }

    @Override
    public void setFieldState(FieldState fieldState) {
        this.fieldState = (DateField) fieldState;
    }

    @Override
    public void init(FormListener formListener, JSONObject jsonObject, ContentNode actionModel) {
        config = jsonObject;
        String labelText = FieldListenerRegistry.loadContent(getContext(), jsonObject.optString("label", ""), actionModel);
        label.setText(labelText);
        // The label is only ever hidden here and is never made visible again.
        if (TextUtils.isEmpty(labelText)) {
            label.setVisibility(GONE);
        }

        // Starts at the current time, which is shown until the field state reports a date.
        calendar = Calendar.getInstance();
        refreshTexts();

        // Both default to true. If both are false, both texts are hidden and a tap does nothing.
        showDate = jsonObject.optBoolean("date", true);
        showTime = jsonObject.optBoolean("time", true);

        dateText.setVisibility(showDate ? VISIBLE : GONE);
        timeText.setVisibility(showTime ? VISIBLE : GONE);

        dateTimeContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The date comes first when it is shown. The time picker is then reached through
                // onDateChosen.
                if (showDate) {
                    showDatePicker();
                } else if (showTime) {
                    showTimePicker();
                }
            }
        });
    }

    private void showDatePicker() {
        if (context instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) context;
            // Calendar.MONTH is zero-based (January is 0). The month is passed through unchanged,
            // and so is the one given back to onDateChosen.
            DatePickerFragment newFragment = DatePickerFragment.newInstance(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            newFragment.setListener(this);
            newFragment.show(activity.getSupportFragmentManager(), "datePicker");
        }
    }

    private void showTimePicker() {
        if (context instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) context;
            TimePickerFragment newFragment = TimePickerFragment.newInstance(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            newFragment.setListener(this);
            newFragment.show(activity.getSupportFragmentManager(), "timePicker");
        }
    }

    private void refreshTexts() {
        dateText.setText(dateFormat.format(calendar.getTime()));
        timeText.setText(timeFormat.format(calendar.getTime()));
    }

    @Override
    public void bind(ThemeResources theme) {
        label.setTextColor(theme.getColorOrDefault(config.optString("labelColor", "label")));
        theme.applyFont(label, config.optString("labelFont", "label"));

        ViewUtils.setBackgroundCompat(this,
                ThemeViewStyler.createRoundedBackground(
                        getContext(),
                        theme.getColorOrDefault("inputBackground"),
                        theme.getColorOrDefault("inputBorder"),
                        ViewUtils.dpToPx(getContext(), 5)
                ));

        int valueColor = theme.getColorOrDefault(config.optString("valueColor", "value"));
        String font = config.optString("valueFont", "value");

        dateText.setTextColor(valueColor);
        timeText.setTextColor(valueColor);
        theme.applyFont(dateText, font);
        theme.applyFont(timeText, font);
    }

    @Override
    public void onDateChosen(int year, int month, int day) {
        if (fieldState != null) fieldState.setDate(year, month, day);
        // This chains into the time picker for date-and-time fields, while date-only fields stop
        // here.
        if (showTime) showTimePicker();
    }

    @Override
    public void onTimeChosen(int hour, int minute) {
        // The view's calendar is not changed here. It updates only when the field state calls
        // onDateChanged.
        if (fieldState != null) fieldState.setTime(hour, minute);
    }

    @Override
    public void onDateChanged(Calendar updatedCalendar) {
        // Only the year, month, day, hour and minute are copied, so the seconds and milliseconds
        // from init remain. Neither format displays them.
        calendar.set(updatedCalendar.get(Calendar.YEAR),
                updatedCalendar.get(Calendar.MONTH),
                updatedCalendar.get(Calendar.DAY_OF_MONTH),
                updatedCalendar.get(Calendar.HOUR_OF_DAY),
                updatedCalendar.get(Calendar.MINUTE)
        );
        refreshTexts();
    }

    /**
     * Factory for InputTime views and fields.
     */
    public static class InputTimeFactory implements FieldFactory {
        @Override
        public Set<String> getKeys() {
            return SetUtils.setOf(new String[]{"inputtime"});
        }

        @Override
        public View createView(ViewGroup container, LayoutInflater layoutInflater) {
            return layoutInflater.inflate(LayoutIds.input_time, container, false);
        }

        @Override
        public FieldState createField(Context context, JSONObject config, ContentNode actionModel, FormContext formContext) {
            return new DateField(context, config, actionModel);
        }
    }
}
