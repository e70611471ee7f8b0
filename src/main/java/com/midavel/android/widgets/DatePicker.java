/*
 * Shows an Android date, time or date-then-time picker dialog and publishes the chosen moment as a
 * string in the configured format. initialize reads the type, format, start value and optional
 * bounds, then calls reset, which parses the start value into mCalendar and builds the dialog on
 * the UI thread. show and hide act on whichever dialog is current. In datetime mode the date
 * listener swaps in a time dialog, and the time listener writes the final value into mCalendar and
 * emits it through the onDateSet subject.
 */
package com.midavel.android.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.subjects.PublishSubject;

public class DatePicker {
	private final Activity mActivity; //activity on which picker shows

	/**
	 * Starts as the parsed start value; the listeners overwrite it with the user's choice, which
	 * getCurrentDate then formats.
	 */
	private final Calendar mCalendar = Calendar.getInstance(); //field to store selected date

	private String mType; //date|time|datetime

	private String mFormat; //dd.MM.yyyy HH:mm

	private String mStartDate; //starting date, if set

	/**
	 * Filled from the hour and minute of a parsed bound; the defaults are never read because reset
	 * checks that minDate or maxDate is non-empty first.
	 */
	private int minHour = -1, maxHour = 25, minMinute = -1, maxMinute = 60;

	/**
	 * Hold epoch milliseconds as decimal strings once parsed; an empty string means no bound.
	 */
	private String minDate = "", maxDate = "";

	/**
	 * Set once the time dialog has opened in datetime mode, so a repeated date callback cannot
	 * open a second one.
	 */
	private Boolean mIsTimeDialogFired = false;

	/**
	 * A PublishSubject only delivers values emitted after a subscriber attaches, so subscribe
	 * before calling show.
	 */
	private PublishSubject<String> onDateSet = PublishSubject.create();

	private AlertDialog dialog;

	public DatePicker(final Activity activity) { // constructor
		mActivity = activity;
	}

	/**
	 * The format must be read before setMinDate and setMaxDate, which parse with it. reset must
	 * run last. This overload reads the start value from the key "value", and a non-String value
	 * fails the cast.
	 */
	public void initialize(Map params) { // initialize values
		mType = params.containsKey("type") ? (String)params.get("type") : "datetime";
		mFormat = params.containsKey("format") ? (String)params.get("format") : "dd.MM.yyyy HH:mm";
		mStartDate = params.containsKey("value") ? (String)params.get("value") : new SimpleDateFormat(mFormat).format(new Date());
		setMinDate(params.containsKey("min_date") ? (String)params.get("min_date") : "");
		setMaxDate(params.containsKey("max_date") ? (String)params.get("max_date") : "");
		reset();
	}
	/**
	 * Unlike the Map overload, this one takes the start value from "start_date".
	 */
	public void initialize(JSONObject params) throws JSONException, ParseException {
		mType			= params.optString("type"						, "datetime");
		mFormat			= params.optString("format"						, "dd.MM.yyyy HH:mm");
		mStartDate		= params.has("start_date") ? params.getString("start_date") : new SimpleDateFormat(mFormat).format(new Date());
		setMinDate(params.has("min_date") ? params.getString("min_date") : "");
		setMaxDate(params.has("max_date") ? params.getString("max_date") : "");
		reset();
	}

	public void reset() { // set specified date and time to displaying widget
		DateFormat formatter = new SimpleDateFormat(mFormat);
		Date date;
		try {
			date = formatter.parse(mStartDate);
		} catch (ParseException e) {
			e.printStackTrace();
			// This fallback runs only when mStartDate does not match mFormat; a value Date cannot
			// read either starts the dialog at the current moment.
			try {
				date = new Date(mStartDate);
			} catch (IllegalArgumentException e1) {
				date = new Date();
			}
		}

		mCalendar.setTime(date);
		final int year		 = mCalendar.get(Calendar.YEAR);
		final int month		 = mCalendar.get(Calendar.MONTH);
		final int dayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);
		final int hour		 = mCalendar.get(Calendar.HOUR_OF_DAY);
		final int minute	 = mCalendar.get(Calendar.MINUTE);
		// Cleared so that the next date choice in datetime mode opens the time dialog again.
		mIsTimeDialogFired = false;
		// The calendar fields are captured before posting, so the dialog uses the values parsed
		// here even if mCalendar changes later.
		mActivity.runOnUiThread(() -> {
			if(mType.equalsIgnoreCase("datetime") || mType.equalsIgnoreCase("date")) {
				final DateSetListener dateListener = new DateSetListener(hour, minute);
				DatePickerDialog datePickerDialog = new DatePickerDialog(mActivity, dateListener, year, month, dayOfMonth);
				dialog = datePickerDialog;
				if(!minDate.equals("")) {
					// Subtracting the bound's own hour and minute moves it back to midnight of
					// that day: a bound of 14:30 loses 14 h and 30 min, so the whole day stays
					// selectable.
					long limit = Long.valueOf(minDate) - TimeUnit.HOURS.toMillis(minHour) - TimeUnit.MINUTES.toMillis(minMinute);
					datePickerDialog.getDatePicker().setMinDate(limit);
				}
				if(!maxDate.equals("")) {
					// The max bound is also cut back to midnight of its day, by the same
					// arithmetic as the min bound.
					long limit = Long.valueOf(maxDate) - TimeUnit.HOURS.toMillis(maxHour) - TimeUnit.MINUTES.toMillis(maxMinute);
					datePickerDialog.getDatePicker().setMaxDate(limit);
				}
			} else if(mType.equalsIgnoreCase("time")) {
				// Any type other than date, datetime or time leaves dialog unchanged, so show
				// displays a previous dialog or nothing.
				final TimeSetListener timeListener = new TimeSetListener(year, month, dayOfMonth);
				dialog = new TimePickerDialog(mActivity, timeListener, hour, minute, true);
			}
		});
	}

	public void show() {
		mActivity.runOnUiThread(() -> {
			// The dialog is assigned inside a runnable posted by reset. Posting this check to the
			// same UI thread makes it run after that assignment.
			if(dialog != null && !dialog.isShowing()) {
				dialog.show();
			}
		});
	}
	public void hide() {
		mActivity.runOnUiThread(() -> {
			if(dialog != null && dialog.isShowing()) {
				dialog.hide();
			}
		});
	}

	/**
	 * If parsing fails, minDate and the hour and minute keep their previous values.
	 */
	private void setMinDate(String date) {
		if(!date.equals("")) {
			SimpleDateFormat formatter = new SimpleDateFormat(mFormat);
			Date pickedDate = null;
			try {
				pickedDate = formatter.parse(date);
				long timeInMillis = pickedDate.getTime();
				minDate = String.valueOf(timeInMillis);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(timeInMillis);
				minHour = calendar.get(Calendar.HOUR_OF_DAY);
				minMinute = calendar.get(Calendar.MINUTE);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			this.minDate = date;
		}
	}
	/**
	 * Mirrors setMinDate for the upper bound.
	 */
	private void setMaxDate(String date) {
		if(!date.equals("")) {
			SimpleDateFormat formatter = new SimpleDateFormat(mFormat);
			Date pickedDate = null;
			try {
				pickedDate = formatter.parse(date);
				long timeInMillis = pickedDate.getTime();
				maxDate = String.valueOf(timeInMillis);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(timeInMillis);
				maxHour = calendar.get(Calendar.HOUR_OF_DAY);
				maxMinute = calendar.get(Calendar.MINUTE);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			this.maxDate = date;
		}
	}

	public String getCurrentDate() {
		return new SimpleDateFormat(mFormat).format(mCalendar.getTime());
	}

	public void throwDate(Date date) {
		// Formats with mFormat, so the emitted string uses the same pattern as the input values.
		String formattedDate = new SimpleDateFormat(mFormat).format(date);
		onDateSet.onNext(formattedDate);
	}

	public Observable<String> onDateSet() {
		return onDateSet;
	}

	protected final class DateSetListener implements DatePickerDialog.OnDateSetListener {
		private final int mHour, mMinutes;

		private DateSetListener(int hour, int minutes) {
			mHour = hour;
			mMinutes = minutes;
		}

		@Override
		public void onDateSet(android.widget.DatePicker view, int year, int month, int dayOfMonth) {
			if(mType.equalsIgnoreCase("date")) {
				// Date mode sets the time to 00:00; set leaves the seconds and milliseconds
				// carried over from the start value.
				mCalendar.set(year, month, dayOfMonth, 0, 0);
				throwDate(mCalendar.getTime());
			} else { // datetime
				if(!mIsTimeDialogFired) {
					mIsTimeDialogFired = true;
					final TimeSetListener timeListener = new TimeSetListener(year, month, dayOfMonth);
					// The time dialog opens at the start value's hour and minute, captured when
					// reset ran, and replaces dialog so that hide and show act on it.
					final TimePickerDialog timePickerDialog = new TimePickerDialog(mActivity, timeListener, mHour, mMinutes, true);
					dialog = timePickerDialog;
					timePickerDialog.show();
				}
			}
		}
	}

	private final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
		private final int mYear, mMonth, mDay;

		private TimeSetListener(int year, int month, int day) {
			mYear = year;
			mMonth = month;
			mDay = day;
		}

		@Override
		public void onTimeSet(TimePicker view, int hour, int minutes) {
			// Combines the date passed from the date step (or, in time mode, the start value's
			// date) with the picked hour and minute.
			mCalendar.set(mYear, mMonth, mDay, hour, minutes);
			throwDate(mCalendar.getTime());
		}
	}
}
