/*
 * Shows and edits the on and off timers of the selected lights, and keeps the displayed end times
 * in step with what the devices report. Connecting a controller triggers reads of both delays and
 * both fade durations. onRead stores the durations, turns each delay into a clock time and a clear
 * button state, and posts a re-read on mHandler for when the delay runs out. Clicks either clear a
 * timer by writing 0 or open a TimePickerDialog whose result is written and then read back, so the
 * labels come from device replies rather than from the picker. The private support, read and write
 * helpers act on every controller from getControllers().
 */
package com.melmelio.smart.control.lights;

import app.feature.CommonHelper;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.util.DateUtils;
import com.melmelio.core.util.MathUtils;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;

import java.util.Locale;

public class AlarmsLegacyFragment extends DeviceControlFragment implements View.OnClickListener {

    /**
     * Holds the posted re-read callbacks for running timers; onDestroyView removes them so none
     * run after the views are gone.
     */
    public final Handler mHandler = new Handler();
    public LinearLayout mDeviceView;
    /**
     * True when at least one controller exposes either fade property; it decides whether the time
     * dialogs show the duration seek bar and whether onTimeSet writes a fade duration.
     */
    public boolean mSupportTimerDuration;
    /**
     * Last fade durations read from a device, in milliseconds, used to preset the dialog seek bar
     * and its label; they stay 0 until a read arrives.
     */
    public int mTimerOnFadeDuration;
    public int mTimerOffFadeDuration;
    public ImageButton mTimerOffClear;
    public ImageButton mTimerOnClear;
    public TextView mTimerOffTextView;
    public TextView mTimerOnTextView;
    public View mTimerOffDelay;
    public View mTimerOnDelay;
    public TextView mGroupView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alarms, container, false);
        // The result is fixed for the life of the view, and it is false when getControllers() is
        // empty.
        mSupportTimerDuration = support("timer_on_fade_duration")
                || support("timer_off_fade_duration");

        mDeviceView = view.findViewById(R.id.device_view);
        mGroupView = view.findViewById(R.id.group_view);
        mTimerOffTextView = view.findViewById(R.id.timer_off_text_view);
        mTimerOnTextView = view.findViewById(R.id.timer_on_text_view);
        mTimerOffClear = view.findViewById(R.id.timer_off_clear);
        mTimerOnClear = view.findViewById(R.id.timer_on_clear);
        mTimerOffDelay = view.findViewById(R.id.timer_off_delay);
        mTimerOnDelay = view.findViewById(R.id.timer_on_delay);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A group item shows the group view and hides the device view; a single device gets the
        // reverse.
        if (getItem().isGroup()) {
            mDeviceView.setVisibility(View.GONE);
            mGroupView.setVisibility(View.VISIBLE);
        } else {
            mGroupView.setVisibility(View.GONE);
            mDeviceView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        mTimerOffClear.setOnClickListener(this);
        mTimerOnClear.setOnClickListener(this);
        mTimerOffDelay.setOnClickListener(this);
        mTimerOnDelay.setOnClickListener(this);
        // Both clear buttons start disabled; only a positive delay arriving in onRead enables
        // them.
        mTimerOffClear.setEnabled(false);
        mTimerOnClear.setEnabled(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mHandler.removeCallbacksAndMessages(null); // cancel all pending reads
    }

    @Override
    public void onMtuChanged(int gatt, int status) {
    }

    @Override
    public void onConnected(DeviceController controller) {
        // Only the controller that just connected is queried here, unlike the private read helper,
        // which queries all of them.
        controller.read("timer_on_delay");
        controller.read("timer_off_delay");
        controller.read("timer_on_fade_duration");
        controller.read("timer_off_fade_duration");
    }

    @Override
    public void onRead(DeviceController caller, String property, Object... values) {
        if ("timer_on_fade_duration".equals(property)) {
            // values[0] is cast to int, so the first value of the reply must be an Integer.
            mTimerOnFadeDuration = (int) values[0];
        } else if ("timer_off_fade_duration".equals(property)) {
            mTimerOffFadeDuration = (int) values[0];
        } else if ("timer_on_delay".equals(property)) {
            final int delay = (int) values[0];
            if (delay > 0) {
                // The delay is in milliseconds and is added to the current time; for example, at
                // 21:10 a delay of 1800000 shows 21:40.
                mTimerOnTextView.setText(DateUtils.format("HH:mm", System.currentTimeMillis() + delay));
                mTimerOnClear.setEnabled(true);

                // read timer on again once the delay has elapsed
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This calls the fragment's read helper, so every controller is re-read,
                        // not only the caller. When the timer has expired the reply is 0 and the
                        // else branch runs.
                        read("timer_on_delay");
                    }
                }, delay);
            } else {
                mTimerOnTextView.setText(R.string.disabled);
                mTimerOnClear.setEnabled(false);
                // A delay of zero or less marks the timer as unset or expired; the label shows the
                // disabled text, and power_state is also read from every controller.
                read("power_state");
            }
        } else if ("timer_off_delay".equals(property)) {
            final int delay = (int) values[0];
            if (delay > 0) {
                mTimerOffTextView.setText(DateUtils.format("HH:mm", System.currentTimeMillis() + delay));
                mTimerOffClear.setEnabled(true);

                // read timer off again once the delay has elapsed
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        read("timer_off_delay");
                    }
                }, delay);
            } else {
                mTimerOffTextView.setText(R.string.disabled);
                mTimerOffClear.setEnabled(false);
                read("power_state");
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == mTimerOffClear) {
            // Writing 0 and then reading back lets onRead redraw the label as disabled and disable
            // this button.
            write("timer_off_delay", 0);
            read("timer_off_delay");
        } else if (view == mTimerOnClear) {
            write("timer_on_delay", 0);
            read("timer_on_delay");
        } else if (view == mTimerOffDelay) {
            // The shown end time is split at the colon to preset the picker; "07:45" gives 7 and
            // 45. Text without a colon leaves both at -1 for the dialog.
            String start = mTimerOffTextView.getText().toString();
            int hour = -1;
            int minute = -1;
            int separator = start.indexOf(":");
            if (separator != -1) {
                hour = Integer.parseInt(start.substring(0, separator));
                minute = Integer.parseInt(start.substring(separator + 1));
            }
            final TimePickerDialog dialog = new TimePickerDialog(getActivity(),
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePickerDialog dialog, int hourOfDay, int minute) {
                            // The delay to the picked clock time comes from DateUtils.delay and is
                            // narrowed to int before it is written.
                            int newDelay = (int) DateUtils.delay(hourOfDay, minute);
                            write("timer_off_delay", newDelay);
                            // only write duration if visible
                            if (dialog.getSeekBar().getVisibility() == View.VISIBLE) {
                                int seekBarValue = dialog.getSeekBar().getProgress();
                                // The seek bar progress maps onto 0 to 600000 ms, which is ten
                                // minutes.
                                final int duration = MathUtils.progressToValue(seekBarValue, 0, 10 * 60 * 1000);
                                write("timer_off_fade_duration", duration);
                            }
                            // Both values are read back so that the label, the clear button and
                            // mTimerOffFadeDuration reflect the device.
                            read("timer_off_delay");
                            read("timer_off_fade_duration");
                        }
                    }, hour, minute);

            if (mSupportTimerDuration) {
                final TextView textView = dialog.getTextView();
                // Set listener to update text view dynamically.
                dialog.getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Convert progress to duration (between 0 and 10 minutes).
                        final int seconds = MathUtils.progressToValue(progress, 0, 10 * 60);
                        String duration = getString(R.string.turn_off_duration);
                        // Seconds are split for the format string; for example, 90 seconds becomes
                        // 1 minute and 30 seconds.
                        textView.setText(String.format(Locale.getDefault(), duration, seconds / 60, seconds % 60));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The stored duration seeds both the seek bar and the label; for example, 150000
                // ms shows as 2 minutes and 30 seconds.
                int progress = MathUtils.valueToProgress(mTimerOffFadeDuration, 0, 10 * 60 * 1000);
                dialog.getSeekBar().setProgress(progress);
                String message = getString(R.string.turn_off_duration);
                textView.setText(String.format(Locale.getDefault(), message,
                        mTimerOffFadeDuration / 1000 / 60, mTimerOffFadeDuration / 1000 % 60));
            } else {
                // Hiding the seek bar is also what makes onTimeSet skip the fade duration write.
                dialog.getTextView().setVisibility(View.GONE);
                dialog.getSeekBar().setVisibility(View.GONE);
            }

            dialog.show();

        } else if (view == mTimerOnDelay) {
            // This branch mirrors the timer off branch, using the on properties,
            // mTimerOnFadeDuration and the turn_on_duration string.
            String start = mTimerOnTextView.getText().toString();
            int hour = -1;
            int minute = -1;
            int separator = start.indexOf(":");
            if (separator != -1) {
                hour = Integer.parseInt(start.substring(0, separator));
                minute = Integer.parseInt(start.substring(separator + 1));
            }
            final TimePickerDialog dialog = new TimePickerDialog(getActivity(),
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePickerDialog dialog, int hourOfDay, int minute) {
                            int newDelay = (int) DateUtils.delay(hourOfDay, minute);
                            write("timer_on_delay", newDelay);
                            // only write duration if visible
                            if (dialog.getSeekBar().getVisibility() == View.VISIBLE) {
                                int seekBarValue = dialog.getSeekBar().getProgress();
                                final int duration = MathUtils.progressToValue(seekBarValue, 0, 10 * 60 * 1000);
                                write("timer_on_fade_duration", duration);
                            }
                            read("timer_on_delay");
                            read("timer_on_fade_duration");
                        }
                    }, hour, minute);

            if (mSupportTimerDuration) {
                final TextView textView = dialog.getTextView();
                // Set listener to update text view dynamically.
                dialog.getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Convert progress to duration (between 0 and 10 minutes).
                        final int seconds = MathUtils.progressToValue(progress, 0, 10 * 60);
                        String duration = getString(R.string.turn_on_duration);
                        textView.setText(String.format(Locale.getDefault(), duration, seconds / 60, seconds % 60));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                int progress = MathUtils.valueToProgress(mTimerOnFadeDuration, 0, 10 * 60 * 1000);
                dialog.getSeekBar().setProgress(progress);
                String message = getString(R.string.turn_on_duration);
                textView.setText(String.format(Locale.getDefault(), message, mTimerOnFadeDuration / 1000 / 60,
                        mTimerOnFadeDuration / 1000 % 60));
            } else {
                dialog.getTextView().setVisibility(View.GONE);
                dialog.getSeekBar().setVisibility(View.GONE);
            }

            dialog.show();
        }
    }

    /**
     * Returns true at the first controller that has the property, and false when none do or the
     * list is empty.
     */
    private boolean support(String property) {
        for (DeviceController controller : getControllers()) {
            if (CommonHelper.controllerHasProperty(controller, property)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the read to every controller; replies come back through onRead one controller at a
     * time.
     */
    private void read(String property) {
        for (DeviceController controller : getControllers()) {
            controller.read(property);
        }
    }

    /**
     * Passes the same varargs to every controller's write.
     */
    private void write(String property, Object... values) {
        for (DeviceController controller : getControllers()) {
            controller.write(property, values);
        }
    }
}
