/*
 * 24-hour time picker dialog that reports its result through OnTimeSetListener. OK passes the
 * picker's hour and minute, the neutral delete button passes -1 for both, and cancel reports
 * nothing. The constructor inflates the picker layout and seeds it with the given time, where -1
 * means the current clock time. Both seeding and reading branch on API level 23, where
 * TimePicker's getHour and setHour replace getCurrentHour and setCurrentHour.
 */
package com.melmelio.smart.control.plugs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TimePicker;

import com.melmelio.smart.control.R;

import java.util.Calendar;

public class TimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener
{
	public OnTimeSetListener mListener;
	public TimePicker mTimePicker;

	interface OnTimeSetListener
	{

		void onTimeSet(TimePickerDialog view, int hourOfDay, int minute);
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Clearing focus commits any value still being typed into the picker before it is read.
		this.mTimePicker.clearFocus();
		if (which == BUTTON_NEUTRAL) {
			if (mListener != null) {
				// The pair -1, -1 signals deletion to the listener.
				mListener.onTimeSet(TimePickerDialog.this, -1, -1);
			}
		}
		else if (which == BUTTON_POSITIVE) {
			if (mListener != null) {
				if (Build.VERSION.SDK_INT >= 23) {
					mListener.onTimeSet(TimePickerDialog.this, mTimePicker.getHour(), mTimePicker.getMinute());
				}
				else {
					mListener.onTimeSet(TimePickerDialog.this, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
				}
			}
		}
	}

	public TimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute)
	{
		super(context, 0);

		Calendar cal = Calendar.getInstance();

		View view = View.inflate(context, R.layout.dialog_time_picker_plugs, null);
		mTimePicker = (TimePicker) view.findViewById(R.id.time_picker);

		mListener = listener;

		mTimePicker.setIs24HourView(true);

		if (Build.VERSION.SDK_INT >= 23) {
			// Each -1 falls back to the current time; for example, hourOfDay -1 at 14:20 starts
			// the picker at hour 14.
			mTimePicker.setHour(hourOfDay == -1 ? cal.get(Calendar.HOUR_OF_DAY) : hourOfDay);
			mTimePicker.setMinute(minute == -1 ? cal.get(Calendar.MINUTE) : minute);
		}
		else {
			mTimePicker.setCurrentHour(hourOfDay == -1 ? cal.get(Calendar.HOUR_OF_DAY) : hourOfDay);
			mTimePicker.setCurrentMinute(minute == -1 ? cal.get(Calendar.MINUTE) : minute);
		}

		setView(view);
		// All three buttons are routed to onClick above.
		setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.delete), this);
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
	}
}
