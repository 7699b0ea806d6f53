/*
 * Shows a month calendar grid of up to 42 day cells (six rows of seven) under a title and a
 * weekday header, and redraws everything from a single selectedDate. The back and forward buttons
 * move the selection by one month, or by one day when minimized. Each move notifies the listener
 * and then calls refreshCalendar, which rebuilds every visible cell's number, colours, event
 * marker and click handler. A click on a cell in another month triggers a full redraw. A click on
 * a cell in the same month only recolours the old and new cells, found through selectedDayCell.
 * The two comparison helpers reuse two shared Calendar fields, so each result must be read before
 * the next comparison runs.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.ViewUtils;

public class CalendarView extends FrameLayout {
	/**
	 * When true, the grid and weekday header are hidden, the title includes the day of month, and
	 * the buttons step one day instead of one month.
	 */
	private boolean minimized;

	public interface OnDateChangedListener {
		void onDateChanged(Date date);
	}

	public interface DateFilter {
		boolean matches(Date toMatch);
	}

	private OnDateChangedListener listener = null;
	/**
	 * Optional filter; on each refresh, every cell whose date it matches gets eventMarker as its
	 * label background, and null leaves every cell unmarked.
	 */
	private DateFilter adapter = null;

	/**
	 * Every refresh derives the shown month, the title and the highlighted cell from this value.
	 */
	private Date selectedDate = null;

	/**
	 * One tinted drawable instance, shared as the background of every marked label.
	 */
	private Drawable eventMarker;
	/**
	 * Set during each refresh to the cell showing selectedDate, and moved by same-month clicks so
	 * that only the old and new cells need recolouring.
	 */
	private FrameLayout selectedDayCell;

	/**
	 * ARGB colour ints read by getDayTextColor and getDayBackgroundColor, so a change shows on the
	 * next refresh or selection click.
	 */
	private int dayTextColor = 0xFFFFFFFF;
	private int otherMonthTextColor = 0xFFCCCCCC;
	private int eventMarkerColor = 0xFFFFFFFF;
	private int selectionMarkerColor = 0xFF0000FF;
	private int todayMarkerColor = 0xFFCCCCCC;

	/**
	 * Scratch calendar reused by the navigation methods and refreshCalendar, each of which first
	 * resets it from selectedDate.
	 */
	private Calendar calendar = Calendar.getInstance();
	private Calendar tempCalendar1 = Calendar.getInstance();
	private Calendar tempCalendar2 = Calendar.getInstance();

	/**
	 * Stored as each day view's tag, pairing the label with the date the cell shows, so click
	 * handlers can read the date back from the clicked view.
	 */
	public class DayCell {
		private TextView dayLabel;
		private Date date;
	}

	public CalendarView(final Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the inflated children become children of this FrameLayout and
		// the findViewById calls below find them.
		inflater.inflate(AppResources.LayoutIds.calendar_view, this, true);

		// These final fields are declared further down and must be assigned here.
		calendarContainer = findViewById(AppResources.IdRes.calendarContainer);
		weekdayContainer = findViewById(AppResources.IdRes.weekdayContainer);

		findViewById(AppResources.IdRes.backButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(minimized) {
					showPreviousDay();
				} else {
					showPreviousMonth();
				}
			}
		});
		findViewById(AppResources.IdRes.forwardButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(minimized) {
					showNextDay();
				} else {
					showNextMonth();
				}
			}
		});

		// Starting from the current time makes the first refresh show the current month with today
		// selected.
		selectedDate = new Date();

		populateWeekdayNames();
		// setCalendarEventMarkerColor creates the eventMarker drawable, so it must run before
		// refreshCalendar marks any days.
		setTextColor(dayTextColor);
		setCalendarEventMarkerColor(eventMarkerColor);

		refreshCalendar();
	}

	/**
	 * Sets the background color for the complete header, which includes the current month text and the week
	 * days' text, with the given color.
	 */
	public void setHeaderColor(int color) {
		View view = findViewById(AppResources.IdRes.calendarHeaderContainer);
		view.setBackgroundColor(color);
	}

	/**
	 * Sets the background color for any divider views in the calendar using the given color.
	 */
	public void setBorderColor(int color) {
		List<View> views = getDividerViews();
		for(View view : views) {
			view.setBackgroundColor(color);
		}
	}

	/**
	 * Set the color used for rendering days in the currently selected month.
	 */
	public void setTextColor(int color) {
		dayTextColor = color;
		// Recolours all 42 labels, including the hidden row, and overrides the white and
		// other-month colours until the next refresh reapplies getDayTextColor.
		List<FrameLayout> views = getDayViews(true);
		for (FrameLayout view : views) {
			TextView textView = (TextView) view.findViewById(AppResources.IdRes.text);
			textView.setTextColor(color);
		}
	}

	/**
	 * Set the color of the title of the calendar view
	 */
	public void setTitleColor(int color) {
		TextView titleView = (TextView)findViewById(AppResources.IdRes.title);
		titleView.setTextColor(color);
	}

	/**
	 * Set the color of the days of week
	 */
	public void setDayColor(int color) {
		List<TextView> views = getWeekdayViews();
		for (TextView view : views) {
			view.setTextColor(color);
		}
	}

	/**
	 * Sets the color for the "Event marker" in the calendar, using the provided color
	 */
	public void setCalendarEventMarkerColor(int color) {
		eventMarkerColor = color;
		// Each call loads a fresh drawable, so labels already marked keep the previous one until
		// the next refresh.
		eventMarker = getResources().getDrawable(AppResources.DrawableRes.event_marker);
		eventMarker.setColorFilter(eventMarkerColor, PorterDuff.Mode.SRC_ATOP);
	}

	/**
	 * Sets the background color for the selection marker used to indicate the selected day, using the provided color
	 */
	public void setCalendarSelectionMarkerColor(int color) {
		// Only stored; it appears on the next refresh or the next selection click.
		selectionMarkerColor = color;
	}

	/**
	 * Sets the background color for the "Today" marker used to indicate today's date, using the provided color
	 */
	public void setCalendarTodayMarkerColor(int color) {
		todayMarkerColor = color;
	}

	private void populateWeekdayNames() {
		List<TextView> views = getWeekdayViews();
		DateFormatSymbols formatSymbols = new DateFormatSymbols(LocalizationManager.getInstance().getLocale());
		String[] shortWeekdays = formatSymbols.getShortWeekdays();
		// The seven views run Sunday to Saturday, so i ends at 7, the last day index of the
		// symbols array.
		int i = 1; // short weekday names start at index 1 (Sunday)
		for (TextView view : views) {
			view.setText(shortWeekdays[i++]);
		}
	}

	/**
	 * Advances calendar to show the next month
	 */
	public void showNextMonth() {
		calendar.setTime(selectedDate);
		// Calendar.add clamps the day, so stepping from the 31st into a 30-day month lands on the
		// 30th and the day can drift earlier over repeated steps.
		calendar.add(Calendar.MONTH, +1);
		selectedDate = calendar.getTime();
		// The listener receives the new date before the grid is redrawn.
		if (listener != null) {
			listener.onDateChanged(selectedDate);
		}
		refreshCalendar();
	}


	/**
	 * Advances calendar to show the next day
	 */
	public void showNextDay() {
		calendar.setTime(selectedDate);
		// Adding to DATE rolls over month and year ends, and the refresh then shows the new month.
		calendar.add(Calendar.DATE, +1);
		selectedDate = calendar.getTime();
		if (listener != null) {
			listener.onDateChanged(selectedDate);
		}
		refreshCalendar();
	}

	/**
	 * Sets calendar to show the previous month
	 */
	public void showPreviousMonth() {
		calendar.setTime(selectedDate);
		calendar.add(Calendar.MONTH, -1);
		selectedDate = calendar.getTime();
		if (listener != null) {
			listener.onDateChanged(selectedDate);
		}
		refreshCalendar();
	}

	/**
	 * Sets calendar to show the previous day
	 */
	public void showPreviousDay() {
		calendar.setTime(selectedDate);
		calendar.add(Calendar.DATE, -1);
		selectedDate = calendar.getTime();
		if (listener != null) {
			listener.onDateChanged(selectedDate);
		}
		refreshCalendar();
	}

	public DateFilter getAdapter() {
		return adapter;
	}

	public void setAdapter(DateFilter adapter) {
		// The identity check skips a redundant redraw; passing null removes all markers on the
		// redraw.
		if (adapter == this.adapter) {
			return;
		}
		this.adapter = adapter;
		refreshCalendar();
	}

	/**
	 * Returns currently registered listener.
	 */
	public OnDateChangedListener getListener() {
		return listener;
	}

	/**
	 * Registers listener for calendar events.
	 */
	public void setListener(OnDateChangedListener listener) {
		// Called by the buttons and by cell clicks, but not by setSelectedDate.
		this.listener = listener;
	}

	private List<View> getDividerViews() {
		List<View> views = new ArrayList<>();
		// Returns 43 views: one divider per day cell plus the extra-row divider, so setBorderColor
		// also colours the dividers that are currently hidden.
		views.add(findViewById(AppResources.IdRes.divider01));
		views.add(findViewById(AppResources.IdRes.divider02));
		views.add(findViewById(AppResources.IdRes.divider03));
		views.add(findViewById(AppResources.IdRes.divider04));
		views.add(findViewById(AppResources.IdRes.divider05));
		views.add(findViewById(AppResources.IdRes.divider06));
		views.add(findViewById(AppResources.IdRes.divider07));
		views.add(findViewById(AppResources.IdRes.divider08));
		views.add(findViewById(AppResources.IdRes.divider09));
		views.add(findViewById(AppResources.IdRes.divider10));
		views.add(findViewById(AppResources.IdRes.divider11));
		views.add(findViewById(AppResources.IdRes.divider12));
		views.add(findViewById(AppResources.IdRes.divider13));
		views.add(findViewById(AppResources.IdRes.divider14));
		views.add(findViewById(AppResources.IdRes.divider15));
		views.add(findViewById(AppResources.IdRes.divider16));
		views.add(findViewById(AppResources.IdRes.divider17));
		views.add(findViewById(AppResources.IdRes.divider18));
		views.add(findViewById(AppResources.IdRes.divider19));
		views.add(findViewById(AppResources.IdRes.divider20));
		views.add(findViewById(AppResources.IdRes.divider21));
		views.add(findViewById(AppResources.IdRes.divider22));
		views.add(findViewById(AppResources.IdRes.divider23));
		views.add(findViewById(AppResources.IdRes.divider24));
		views.add(findViewById(AppResources.IdRes.divider25));
		views.add(findViewById(AppResources.IdRes.divider26));
		views.add(findViewById(AppResources.IdRes.divider27));
		views.add(findViewById(AppResources.IdRes.divider28));
		views.add(findViewById(AppResources.IdRes.divider29));
		views.add(findViewById(AppResources.IdRes.divider30));
		views.add(findViewById(AppResources.IdRes.divider31));
		views.add(findViewById(AppResources.IdRes.divider32));
		views.add(findViewById(AppResources.IdRes.divider33));
		views.add(findViewById(AppResources.IdRes.divider34));
		views.add(findViewById(AppResources.IdRes.divider35));
		views.add(findViewById(AppResources.IdRes.divider36));
		views.add(findViewById(AppResources.IdRes.divider37));
		views.add(findViewById(AppResources.IdRes.divider38));
		views.add(findViewById(AppResources.IdRes.divider39));
		views.add(findViewById(AppResources.IdRes.divider40));
		views.add(findViewById(AppResources.IdRes.divider41));
		views.add(findViewById(AppResources.IdRes.divider42));
		views.add(findViewById(AppResources.IdRes.calendarExtraRowDivider));
		return views;
	}

	private List<TextView> getWeekdayViews() {
		List<TextView> views = new ArrayList<>();
		views.add((TextView)findViewById(AppResources.IdRes.weekdaysSun));
		views.add((TextView)findViewById(AppResources.IdRes.weekdaysMon));
		views.add((TextView)findViewById(AppResources.IdRes.weekdaysTue));
		views.add((TextView)findViewById(AppResources.IdRes.weekdaysWed));
		views.add((TextView)findViewById(AppResources.IdRes.weekdaysThu));
		views.add((TextView)findViewById(AppResources.IdRes.weekdaysFri));
		views.add((TextView)findViewById(AppResources.IdRes.weekdaysSat));
		return views;
	}

	private List<FrameLayout> getDayViews(boolean lastRowVisible) {
		List<FrameLayout> views = new ArrayList<>();
		// The list is row-major and refreshCalendar advances one day per view, so the list order
		// must match the on-screen order: 35 views for five rows, 42 for six.
		views.add((FrameLayout)findViewById(AppResources.IdRes.day01));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day02));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day03));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day04));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day05));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day06));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day07));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day08));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day09));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day10));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day11));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day12));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day13));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day14));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day15));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day16));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day17));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day18));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day19));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day20));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day21));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day22));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day23));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day24));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day25));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day26));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day27));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day28));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day29));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day30));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day31));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day32));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day33));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day34));
		views.add((FrameLayout)findViewById(AppResources.IdRes.day35));
		if (lastRowVisible) {
			views.add((FrameLayout)findViewById(AppResources.IdRes.day36));
			views.add((FrameLayout)findViewById(AppResources.IdRes.day37));
			views.add((FrameLayout)findViewById(AppResources.IdRes.day38));
			views.add((FrameLayout)findViewById(AppResources.IdRes.day39));
			views.add((FrameLayout)findViewById(AppResources.IdRes.day40));
			views.add((FrameLayout)findViewById(AppResources.IdRes.day41));
			views.add((FrameLayout)findViewById(AppResources.IdRes.day42));
		}
		return views;
	}

	public Date getSelectedDate() {
		return selectedDate;
	}

	public void setSelectedDate(Date selected) {
		// Redraws the grid for the month of the new date without notifying the listener.
		this.selectedDate = selected;
		refreshCalendar();
	}

	private void refreshCalendar() {
		// temp walks the dates shown in the grid, while calendar keeps the selected date.
		Calendar temp = Calendar.getInstance();
		calendar.setTime(selectedDate);
		int currentYear = calendar.get(Calendar.YEAR);
		int currentMonth = calendar.get(Calendar.MONTH);
		temp.clear();
		temp.setTime(selectedDate);
		// Moves temp to the first day of the selected month, keeping the time of day from
		// selectedDate.
		temp.set(currentYear, currentMonth, 1);

		// The title shows the full month name and year, with the day of month added when
		// minimized.
		String pattern = "MMMM yyyy";
		if(minimized) {
			pattern = "dd MMMM yyyy";
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern, LocalizationManager.getInstance().getLocale());
		((TextView)findViewById(AppResources.IdRes.title)).setText(format.format(selectedDate));

		// Maps DAY_OF_WEEK so that Monday is 1 through Saturday is 6, and Sunday becomes 7.
		int monthStartDay = temp.get(Calendar.DAY_OF_WEEK) - 1;
		if(monthStartDay == 0) {
			monthStartDay = 7;
		}
		// Steps back to the Monday on or before day 1. For a month starting on a Wednesday (3), it
		// goes back 2 days, so the first two cells show the previous month's last days. A Monday
		// start goes back 0 days and a Sunday start goes back 6.
		temp.add(Calendar.DATE, -(monthStartDay - 1));

		// The leading cells (monthStartDay − 1) plus the month's days must exceed 35. A 31-day
		// month starting Saturday gives 6 + 31 = 37, so six rows are needed. A 30-day month
		// starting Saturday gives 36, and 5 + 30 = 35 cells fit in five rows.
		boolean extraRowVisible = (monthStartDay + calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) > 36;
		findViewById(AppResources.IdRes.calendarExtraRow).setVisibility(extraRowVisible ? View.VISIBLE : View.GONE);
		findViewById(AppResources.IdRes.calendarExtraRowDivider).setVisibility(extraRowVisible ? View.VISIBLE : View.GONE);

		List<FrameLayout> dayViews = getDayViews(extraRowVisible);
		for (FrameLayout dayView : dayViews) {
			// Every refresh creates new cells, and the tag set below replaces the previous one.
			final DayCell cell = new DayCell();
			cell.dayLabel = (TextView)dayView.findViewById(AppResources.IdRes.text);
			final int currentDay = temp.get(Calendar.DAY_OF_MONTH);
			final Date currentDate = temp.getTime();
			cell.date = currentDate;

			dayView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// The handler reads the cell from the tag at click time, so it always sees the
					// cell from the latest refresh.
					DayCell cell = (DayCell)view.getTag();
					// A leading or trailing day from another month changes the shown month, so the
					// whole grid is rebuilt.
					if (!isSameMonth(selectedDate, cell.date)) {
						selectedDate = cell.date;
						refreshCalendar();
					} else {
						// selectedDate is updated first, so the old cell's date no longer matches
						// the selection and its colours fall back to today or plain.
						// selectedDayCell is set here because the grid always contains the whole
						// selected month.
						selectedDate = cell.date;
						DayCell oldCell = (DayCell)selectedDayCell.getTag();
						selectedDayCell.setBackgroundColor(getDayBackgroundColor(oldCell.date));
						oldCell.dayLabel.setTextColor(getDayTextColor(oldCell.date));

						view.setBackgroundColor(getDayBackgroundColor(selectedDate));
						cell.dayLabel.setTextColor(getDayTextColor(selectedDate));
						selectedDayCell = (FrameLayout)view;
					}
					if(listener != null) {
						listener.onDateChanged(selectedDate);
					}
				}
			});

			// The event marker sits on the label, while the selection and today colours sit on the
			// cell, so both can show together.
			if (adapter != null && adapter.matches(currentDate)) {
				ViewUtils.setBackgroundCompat(cell.dayLabel, eventMarker);
			} else {
				ViewUtils.setBackgroundCompat(cell.dayLabel, null);
			}

			if (isSameDay(currentDate, selectedDate)) {
				selectedDayCell = dayView;
			}

			dayView.setBackgroundColor(getDayBackgroundColor(currentDate));
			cell.dayLabel.setTextColor(getDayTextColor(currentDate));
			cell.dayLabel.setText(Integer.toString(currentDay));
			dayView.setTag(cell);

			// Moves to the date for the next view in row-major order.
			temp.add(Calendar.DATE, 1);
		}
	}

	private int getDayTextColor(Date date) {
		// Selected and today cells always use white text, regardless of dayTextColor, because they
		// sit on a marker background.
		if (isSameDay(date, selectedDate) || isSameDay(date, new Date())) {
			return 0xFFFFFFFF;
		} else if (isSameMonth(date, selectedDate)) {
			return dayTextColor;
		}
		return otherMonthTextColor;
	}

	/**
	 * The selection wins over today when they coincide; 0 is a fully transparent colour.
	 */
	private int getDayBackgroundColor(Date date) {
		if(isSameDay(date, selectedDate)) {
			return selectionMarkerColor;
		} else if(isSameDay(date, new Date())) {
			return todayMarkerColor;
		}

		return 0;
	}

	private boolean isSameMonth(Date lhs, Date rhs) {
		// Writes the shared temp calendars and compares the dates in the default time zone.
		tempCalendar1.setTime(lhs);
		tempCalendar2.setTime(rhs);
		return tempCalendar1.get(Calendar.YEAR) == tempCalendar2.get(Calendar.YEAR)
			&& tempCalendar1.get(Calendar.MONTH) == tempCalendar2.get(Calendar.MONTH);
	}

	/**
	 * YEAR together with DAY_OF_YEAR identifies a calendar day, so the time of day is ignored.
	 */
	private boolean isSameDay(Date lhs, Date rhs) {
		tempCalendar1.setTime(lhs);
		tempCalendar2.setTime(rhs);
		return tempCalendar1.get(Calendar.YEAR) == tempCalendar2.get(Calendar.YEAR)
			&& tempCalendar1.get(Calendar.DAY_OF_YEAR) == tempCalendar2.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Assigned in the constructor from the inflated layout.
	 */
	private final View calendarContainer;
	private final View weekdayContainer;

	public void setMinimized(boolean insisted) {
		// Does nothing when the state is unchanged; otherwise it toggles the grid and redraws so
		// the title format matches.
		if(minimized != insisted) {
			minimized = insisted;
			if(minimized) {
				calendarContainer.setVisibility(View.GONE);
				weekdayContainer.setVisibility(View.GONE);
			} else {
				calendarContainer.setVisibility(View.VISIBLE);
				weekdayContainer.setVisibility(View.VISIBLE);
			}
			refreshCalendar();
		}
	}

	public boolean isMinimized() {
		return minimized;
	}
}
