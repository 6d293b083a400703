/*
 * Alert dialog around a 24-hour TimePicker plus a text view, seek bar, check box row and
 * deactivation text, all inflated from one layout, that reports the chosen hour and minute to an
 * OnTimeSetListener when OK is pressed. The constructor seeds the picker, defaulting to the
 * current time, and callers reach the extra views through the getters to set them up. Each picker
 * read and write branches on the API level because the hour and minute accessors changed at
 * Android M.
 */
package com.melmelio.smart.control.lights;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melmelio.smart.control.R;

import java.util.Calendar;

public class TimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener
{
    public TimePicker mTimePicker;
    public OnTimeSetListener mListener;

    public CheckBox mCheckBox;

    public RelativeLayout mLayoutCheckBox;

    public TextView mTextView;

    public SeekBar mSeekBar;

    public TextView timePickerDeactivationText;

    /**
     * The callback interface used to indicate the user is done filling in the
     * time (they clicked on the 'OK' button).
     */
    public interface OnTimeSetListener
    {
        /**
         * @param timePicker The dialog associated with this listener.
         * @param hourOfDay The hour that was set.
         * @param minute The minute that was set.
         */
        void onTimeSet(TimePickerDialog timePicker, int hourOfDay, int minute);
    }

    /**
     * @param context Parent.
     * @param listener How parent is notified.
     * @param hour The initial hour.
     * @param minute The initial minute.
     */
    public TimePickerDialog(Context context,OnTimeSetListener listener, int hour, int minute)
    {
        // Theme 0 makes the dialog use the default alert dialog theme of the context.
        super(context, 0);

        // Read once so both defaults below come from the same moment.
        Calendar c = Calendar.getInstance();
        View view = View.inflate(context, R.layout.dialog_time_picker_lights, null);

        mTimePicker = (TimePicker) view.findViewById(R.id.time_picker);
        mTextView = (TextView) view.findViewById(R.id.text_view);
        mSeekBar = (SeekBar) view.findViewById(R.id.seek_bar);
        mLayoutCheckBox = (RelativeLayout) view.findViewById(R.id.layout_check_box);
        mCheckBox = (CheckBox) view.findViewById(R.id.check_box);
        timePickerDeactivationText = (TextView) view.findViewById(R.id.time_picker_deactivation_text);

        mListener = listener;

        mTimePicker.setIs24HourView(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // -1 means "use now": with hour -1 at 14:05 the picker starts at 14, any other value
            // is used as given.
            mTimePicker.setHour(hour == -1 ? c.get(Calendar.HOUR_OF_DAY) : hour);
        } else {
            mTimePicker.setCurrentHour(hour == -1 ? c.get(Calendar.HOUR_OF_DAY) : hour);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mTimePicker.setMinute(minute == -1 ? c.get(Calendar.MINUTE) : minute);
        } else {
            mTimePicker.setCurrentMinute(minute == -1 ? c.get(Calendar.MINUTE) : minute);
        }

        // View and buttons must be set before the dialog is shown.
        setView(view);

        // Both buttons call onClick below; the dialog itself closes either way.
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), this);
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
    }

    public CheckBox getCheckBox()
    {
        return this.mCheckBox;
    }

    public RelativeLayout getLayoutCheckBox()
    {
        return mLayoutCheckBox;
    }

    public SeekBar getSeekBar() {
        return mSeekBar;
    }

    public TextView getTextView()
    {
        return this.mTextView;
    }

    public TimePicker getTimePicker()
    {
        return mTimePicker;
    }

    public TextView getTimePickerDeactivationTextView() {
        return timePickerDeactivationText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Focus is cleared first so a value still being typed into the picker is committed before
        // it is read.
        mTimePicker.clearFocus();
        mTextView.clearFocus();
        mSeekBar.clearFocus();
        mCheckBox.clearFocus();

        // Cancel, or OK without a listener, reports nothing.
        if (which == BUTTON_POSITIVE && mListener != null)
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mListener.onTimeSet(this, mTimePicker.getHour(), mTimePicker.getMinute());
            } else {
                mListener.onTimeSet(this, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
            }
        }
    }
}
