/*
 * Controls a fan on every connected controller: a seek bar sets the speed, the image button turns
 * it off and back on, and two timers schedule it to start or stop. A spinning animation on the
 * button follows the speed shown. Reads sent on connect come back through onRead, which updates
 * the views. For a pending timer, onRead also posts a fresh read on mHandler for when the timer
 * should end. Views are found in onCreateView and listeners are attached later in
 * onViewStateRestored.
 */
package com.melmelio.smart.control.lights;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.util.DateUtils;
import com.melmelio.core.util.MathUtils;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;

public class DiffuserFragment extends DeviceControlFragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	/**
	 * Rotation periods given with the speed to MathUtils.progressToValue to get the animation
	 * duration.
	 */
	public final static int ANIM_DURATION_FAST = 1000; // ms
	public final static int ANIM_DURATION_SLOW = 4000; // ms

	public RotateAnimation mAnimation;
	public ImageButton mImageButton;
	/**
	 * Last speed applied; it survives turning the fan off so a later tap can restore it.
	 */
	public int mLastSpeed = 0;
	public SeekBar mSpeed;
	public final Handler mHandler = new Handler();
	public boolean mFanIsOff = true;

	public View mTimerOnDelay;
	public View mTimerOffDelay;
	public ImageButton mTimerOnClear;
	public TextView mTimerOnTextView;
	public ImageButton mTimerOffClear;
	public TextView mTimerOffTextView;
	/**
	 * Start speed preset in the on-timer picker, read from the device or chosen when no timer is
	 * set.
	 */
	public int mStartSpeed;

	/**
	 * Sends the read to every controller; the answers arrive in onRead.
	 */
	private void read(String property) {
		for (DeviceController controller : getControllers()) {
			controller.read(property);
		}
	}

	/**
	 * Records the speed. A positive speed builds an endless linear rotation about the button's
	 * center once and afterwards only changes its duration; zero or less stops it and drops it.
	 */
	private void setAnimation(int fanSpeed) {
		mLastSpeed = fanSpeed;
		if (fanSpeed > 0) {
			mFanIsOff = false;
			if (mAnimation == null) {
				mAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				mAnimation.setInterpolator(new LinearInterpolator());
				mAnimation.setRepeatCount(Animation.INFINITE);
				mAnimation.setDuration(MathUtils.progressToValue(fanSpeed, ANIM_DURATION_SLOW, ANIM_DURATION_FAST));
				mImageButton.startAnimation(mAnimation);
			} else {
				mAnimation.setDuration(MathUtils.progressToValue(fanSpeed, ANIM_DURATION_SLOW, ANIM_DURATION_FAST));
			}
		} else {
			mFanIsOff = true;
			mImageButton.setAnimation(null);
			mAnimation = null;
		}

	}

	/**
	 * Sends the same write to every controller.
	 */
	private void write(String property, Object... values) {
		for (DeviceController controller : getControllers()) {
			controller.write(property, values);
		}
	}

	@Override
	public void onClick(View v) {

		if (v == mImageButton) {
			int value = 0;
			// Turn off/on fan.
			if (!mFanIsOff) {
				value = mLastSpeed;
				// Keep the last speed so that the fan can be turned on again.
				mSpeed.setProgress(0);
				// setProgress(0) runs onProgressChanged, whose setAnimation(0) sets mLastSpeed to
				// 0, so the saved speed is put back here.
				mLastSpeed = value;
				value = 0;
			} else {
				value = mLastSpeed;
				// Turning on with no speed known yet starts at 50.
				if (value == 0) {
					value = 50;
				}
				mSpeed.setProgress(value);
			}

			// The setProgress calls above do not count as user changes, so this is the only write
			// for a tap.
			write("fan_speed", value);
		} else if (v == mTimerOffClear) {
			write("fan_timer_off_delay", 0);
			// Read back so the label and the clear button show the device's new state.
			read("fan_timer_off_delay");
		} else if (v == mTimerOnClear) {
			// The on-timer takes a delay and a start speed, and both are zeroed to clear it.
			write("fan_timer_on_delay", 0, 0);
			read("fan_timer_on_delay");
		} else if (v == mTimerOffDelay) {
			// Hour and minute come from the "HH:mm" label; if the label has no colon they stay -1.
			int hour = -1;
			int minute = -1;
			String text = mTimerOffTextView.getText().toString();
			int semiColonPos = text.indexOf(":");
			if (semiColonPos != -1) {
				hour = Integer.parseInt(text.substring(0, semiColonPos));
				minute = Integer.parseInt(text.substring(semiColonPos + 1));
			}
			TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePickerDialog dialog, int hour, int minute) {
							int value = (int) DateUtils.delay(hour, minute);

							write("fan_timer_off_delay", value);
							read("fan_timer_off_delay");
						}
					}, hour,
					minute);
			// The off-timer sends only a delay, so the picker's speed controls are hidden.
			timePickerDialog.getTextView().setVisibility(View.GONE);
			timePickerDialog.getSeekBar().setVisibility(View.GONE);
			timePickerDialog.show();
		} else if (v == mTimerOnDelay) {
			int hour = -1;
			int minute = -1;
			String text = mTimerOnTextView.getText().toString();
			int semiColonPos = text.indexOf(":");
			if (semiColonPos != -1) {
				hour = Integer.parseInt(text.substring(0, semiColonPos));
				minute = Integer.parseInt(text.substring(semiColonPos + 1));
			}
			TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePickerDialog dialog, int hour, int minute) {
							int value = (int) DateUtils.delay(hour, minute);
							// The start speed chosen on the picker's seek bar is sent along with
							// the delay.
							int speed = dialog.getSeekBar().getProgress();
							write("fan_timer_on_delay", value, speed);
							read("fan_timer_on_delay");
						}
					}, hour,
					minute);
			// Preset current fan speed if timer was disabled.
			if (semiColonPos == -1) {
				// When a timer is pending, mStartSpeed keeps the value last read from the device.
				mStartSpeed = (mLastSpeed == 0) ? 50 : mLastSpeed;
			}
			timePickerDialog.getSeekBar().setProgress(mStartSpeed);
			timePickerDialog.getTextView().setText(R.string.start_speed);
			timePickerDialog.show();
		}
	}

	@Override
	public void onConnected(DeviceController controller) {
		// Reads all three fan properties at once so every control fills in from the device.
		controller.read("fan_speed");
		controller.read("fan_timer_on_delay");
		controller.read("fan_timer_off_delay");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_diffuser, container, false);
		mImageButton = view.findViewById(R.id.image_button);
		mSpeed = view.findViewById(R.id.speed);
		mTimerOffTextView = view.findViewById(R.id.timer_off_text_view);
		mTimerOnTextView = view.findViewById(R.id.timer_on_text_view);
		mTimerOffClear = view.findViewById(R.id.timer_off_clear);
		mTimerOnClear = view.findViewById(R.id.timer_on_clear);
		mTimerOffDelay = view.findViewById(R.id.timer_off_delay);
		mTimerOnDelay = view.findViewById(R.id.timer_on_delay);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops pending re-read runnables so they do not run against a destroyed view.
		mHandler.removeCallbacksAndMessages(null);
		// The next nonzero speed builds and starts a fresh animation on the new view.
		mAnimation = null;
	}

	@Override
	public void onMtuChanged(int mtu, int status) {
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (seekBar == mSpeed) {
			// The animation follows every change, including ones set by code.
			setAnimation(progress);

			if (fromUser) {
				// While the user drags, a write is sent only when canWriteProperty allows;
				// onStopTrackingTouch always sends the final value.
				if (ViewUtils.canWriteProperty(seekBar)) {
					write("fan_speed", progress);
				}
			}
		}
	}

	@Override
	public void onRead(DeviceController controller, String property, Object... values) {
		if ("fan_speed".equals(property)) {
			mLastSpeed = (Integer) values[0];
			mSpeed.setProgress(mLastSpeed);
			// Zero means off, so the next button tap turns the fan on.
			mFanIsOff = (mLastSpeed > 0) ? false : true;
		} else if ("fan_timer_on_delay".equals(property)) {
			int delay = (Integer) values[0];
			mStartSpeed = (Integer) values[1];

			if (delay > 0) {
				// The delay is in milliseconds and shown as the end time: 5,400,000 ms at 14:00
				// shows "15:30".
				mTimerOnTextView.setText(DateUtils.format("HH:mm", System.currentTimeMillis() + delay));
				mTimerOnClear.setEnabled(true);
				// Reads again when the timer should have fired, so the label moves to disabled
				// without user action.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						read("fan_timer_on_delay");
					}
				}, delay);
			} else {
				mTimerOnTextView.setText(R.string.disabled);
				mTimerOnClear.setEnabled(false);
				// Refresh current fan speed when no timer is pending.
				read("fan_speed");
			}
		} else if ("fan_timer_off_delay".equals(property)) {
			int delay = (Integer) values[0];

			if (delay > 0) {
				mTimerOffTextView.setText(DateUtils.format("HH:mm", System.currentTimeMillis() + delay));
				mTimerOffClear.setEnabled(true);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						read("fan_timer_off_delay");
					}
				}, delay);
			} else {
				mTimerOffTextView.setText(R.string.disabled);
				mTimerOffClear.setEnabled(false);
				// Refresh current fan speed when no timer is pending.
				read("fan_speed");
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (seekBar == mSpeed) {
			// Releasing the thumb always writes the final speed, even if writes during the drag
			// were held back.
			write("fan_speed", seekBar.getProgress());
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// Listeners are attached here, once onCreateView has found every view.
		mImageButton.setOnClickListener(this);
		mSpeed.setOnSeekBarChangeListener(this);

		mTimerOffClear.setOnClickListener(this);
		mTimerOnClear.setOnClickListener(this);
		mTimerOffDelay.setOnClickListener(this);
		mTimerOnDelay.setOnClickListener(this);

		// Both clear buttons stay disabled until onRead shows a pending timer.
		mTimerOnClear.setEnabled(false);
		mTimerOffClear.setEnabled(false);
	}

}
