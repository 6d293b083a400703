/*
 * Full-screen dialog that edits a plug's on/off schedule. A static PlugSchedule copy, set by
 * instantiate(schedule) or updateSchedule, feeds an enable switch, start and end time labels and
 * seven day toggles, and every edit changes that copy and marks it as having a change to save.
 * Saving writes the copy to the parent's first DeviceController as "plug_mesh_schedule"; the
 * controller's onWrite callback then hands the written schedule to the parent fragment and closes
 * the dialog, while onRead callbacks repaint the views from a schedule read from the device. The
 * parent must be a DeviceControlFragment that also implements OnSchedulerChangeListener, and
 * mSchedule must be set before onActivityCreated runs.
 */
package com.melmelio.smart.control.plugs;

import app.feature.CommonHelper;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.schedules.PlugSchedule;
import com.melmelio.core.util.Hour;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SimpleDeviceListener;

public class SchedulePlugDialogFragment extends DialogFragment implements OnSchedulerChangeListener
{
	public static int LAYOUT_ID = R.layout.dialog_fragment_schedule_plug_mesh;

	@BindView(R.id.toolbar) public Toolbar mToolbar;
	@BindView(R.id.alarm_switch) public SwitchCompat mEnable;
	@BindView(R.id.text_start_time) public TextView mTextStartTime;
	@BindView(R.id.start_time) public TextView mStartTime;
	@BindView(R.id.text_end_time) public TextView mTextEndTime;
	@BindView(R.id.end_time) public TextView mEndTime;
	@BindView(R.id.day_1) public TextView mDay1;
	@BindView(R.id.day_2) public TextView mDay2;
	@BindView(R.id.day_3) public TextView mDay3;
	@BindView(R.id.day_4) public TextView mDay4;
	@BindView(R.id.day_5) public TextView mDay5;
	@BindView(R.id.day_6) public TextView mDay6;
	@BindView(R.id.day_7) public TextView mDay7;

	/**
	 * Taken from the parent in onActivityCreated and used both for saving and for registering and
	 * unregistering mListener.
	 */
	public DeviceController mDeviceController;

	/**
	 * Static, so it is shared by every instance and outlives a single dialog; all edits are made
	 * directly on this object.
	 */
	public static PlugSchedule mSchedule;

	public final DeviceController.DeviceListener mListener = new SimpleDeviceListener()
	{
		@Override
		public void onRead(DeviceController controller, String propertyName, Object...values)
		{
			// The instanceof test skips reads of other value types and null values, so only a
			// schedule read replaces mSchedule with the device's object and repaints the views.
			if (values[0] instanceof PlugSchedule) {
				PlugSchedule schedule = (PlugSchedule) values[0];
				if (schedule != null) {
					mSchedule = schedule;
					mEnable.setChecked(mSchedule.enabled);
					String start = getString(R.string.dawn_simulator_never);
					if (mSchedule.startOn) {
						start = showHour(mSchedule.startTime);
					}
					mStartTime.setText(start);
					String end = getString(R.string.dawn_simulator_never);
					if (mSchedule.stopOn) {
						end = showHour(mSchedule.stopTime);
					}
					mEndTime.setText(end);
					// daysOfWeek indices 1 to 6 go to mDay1 to mDay6 and index 0 goes to mDay7,
					// the same mapping used in onActivityCreated and DayClickListener.
					mDay1.setActivated(mSchedule.daysOfWeek[1]);
					mDay2.setActivated(mSchedule.daysOfWeek[2]);
					mDay3.setActivated(mSchedule.daysOfWeek[3]);
					mDay4.setActivated(mSchedule.daysOfWeek[4]);
					mDay5.setActivated(mSchedule.daysOfWeek[5]);
					mDay6.setActivated(mSchedule.daysOfWeek[6]);
					mDay7.setActivated(mSchedule.daysOfWeek[0]);
				}
			}
		}

		@Override
		public void onConnected(DeviceController controller)
		{
		}

		@Override
		public void onWrite(DeviceController controller, String propertyName, Object...values)
		{
			// propertyName is not checked: any completed write passes values[0] to the parent as
			// the new schedule and closes the dialog.
			OnSchedulerChangeListener listener = (OnSchedulerChangeListener) getParentFragment();
			listener.onScheduleChange((PlugSchedule) values[0]);
			dismiss();
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Only the parent's first controller is used, and a parent that is not a
		// DeviceControlFragment throws ClassCastException here; the listener is registered before
		// the null check below, so onDestroy always has a registration to remove.
		mDeviceController = (DeviceController) ((DeviceControlFragment) getParentFragment()).getControllers().get(0);
		mDeviceController.registerDeviceListener(mListener);
		// Recreated by the system after the process ended, the dialog has no schedule (it is not
		// kept in the arguments) and closes.
		if (mSchedule == null) {
			dismiss();
			return;
		}
		mToolbar.setTitle(R.string.program);
		mToolbar.inflateMenu(R.menu.dialog_fragment_schedule);
		mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				if (item.getItemId() == R.id.menu_save) {
					// Save does not close the dialog itself; it closes only when the controller
					// reports the write through mListener.onWrite.
					mDeviceController.write("plug_mesh_schedule", mSchedule);
				}
				return true;
			}
		});
		mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Back asks for confirmation only when some edit has marked the schedule as
				// changed; otherwise it closes at once.
				if (mSchedule.hasChangeToSave()) {
					new AlertDialog.Builder(getContext()).setMessage(getString(R.string.ignore_change)).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dismiss();
						}
					}).show();
				}
				else {
					dismiss();
				}
			}
		});

		mTextStartTime.setText(R.string.nightlight_start_time);
		mTextEndTime.setText(R.string.nightlight_end_time);
		mEnable.setChecked(mSchedule.enabled);
		mEnable.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The click has already toggled the switch, so isChecked gives the new state.
				mSchedule.setHasChangeToSave(true);
				mSchedule.enabled = mEnable.isChecked();
			}
		});
		String start = getString(R.string.dawn_simulator_never);
		if (mSchedule.startOn) {
			start = showHour(mSchedule.startTime);
		}
		mStartTime.setText(start);
		String end = getString(R.string.dawn_simulator_never);
		if (mSchedule.stopOn) {
			end = showHour(mSchedule.stopTime);
		}
		mEndTime.setText(end);

		// Day views are labelled and lit in the order 1 to 6 and then 0, so index 0 takes the last
		// slot.
		CommonHelper.setWeekDaySubstring(this, 1, 0, 1, mDay1);
		mDay1.setActivated(mSchedule.daysOfWeek[1]);
		CommonHelper.setWeekDaySubstring(this, 2, 0, 1, mDay2);
		mDay2.setActivated(mSchedule.daysOfWeek[2]);
		CommonHelper.setWeekDaySubstring(this, 3, 0, 1, mDay3);
		mDay3.setActivated(mSchedule.daysOfWeek[3]);
		CommonHelper.setWeekDaySubstring(this, 4, 0, 1, mDay4);
		mDay4.setActivated(mSchedule.daysOfWeek[4]);
		CommonHelper.setWeekDaySubstring(this, 5, 0, 1, mDay5);
		mDay5.setActivated(mSchedule.daysOfWeek[5]);
		CommonHelper.setWeekDaySubstring(this, 6, 0, 1, mDay6);
		mDay6.setActivated(mSchedule.daysOfWeek[6]);
		CommonHelper.setWeekDaySubstring(this, 0, 0, 1, mDay7);
		mDay7.setActivated(mSchedule.daysOfWeek[0]);

		// Each HourClickListener copies the current start or stop time when it is created here and
		// uses it as its picker's initial value.
		mStartTime.setOnClickListener(new HourClickListener(true));
		mEndTime.setOnClickListener(new HourClickListener(false));

		mDay1.setOnClickListener(new DayClickListener(1));
		mDay2.setOnClickListener(new DayClickListener(2));
		mDay3.setOnClickListener(new DayClickListener(3));
		mDay4.setOnClickListener(new DayClickListener(4));
		mDay5.setOnClickListener(new DayClickListener(5));
		mDay6.setOnClickListener(new DayClickListener(6));
		mDay7.setOnClickListener(new DayClickListener(0));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(LAYOUT_ID, container, false);
		ButterKnife.bind(this, view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		mDeviceController.unregisterDeviceListener(mListener);
	}

	@Override
	public void onScheduleChange(PlugSchedule schedule)
	{
		// Replaces the shared schedule reference without repainting any view.
		mSchedule = schedule;
	}

	/**
	 * Creates the dialog working on a copy of the given schedule
	 */
	public static SchedulePlugDialogFragment instantiate(PlugSchedule schedule)
	{
		Bundle arguments = new Bundle();
		// Cloning keeps the caller's schedule untouched until a save; the clone lives in the
		// static field, and the arguments bundle stays empty.
		mSchedule = schedule.deepClone();
		SchedulePlugDialogFragment fragment = new SchedulePlugDialogFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Dialog dialog = getDialog();
		if ((dialog != null) && (dialog.getWindow() != null)) {
			// Makes the dialog window fill the screen; it is done in onStart because the dialog
			// window exists by then.
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			dialog.getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
		}
	}

	public void setRepeat(PlugSchedule schedule, int day, boolean state)
	{
		// Stores one day flag, using the same index mapping as daysOfWeek above.
		schedule.daysOfWeek[day] = state;
	}

	/* Used to manage click on a day
	 */
	private class DayClickListener implements View.OnClickListener
	{
		public int day;

		public DayClickListener(int day)
		{
			this.day = day;
		}

		@Override
		public void onClick(View v)
		{
			mSchedule.setHasChangeToSave(true);
			// The stored flag is the opposite of the clicked view's current activation, and the
			// switch then flips that same view. For example, clicking an inactive day 3 stores
			// daysOfWeek[3] = true and lights mDay3.
			setRepeat(mSchedule, day, !v.isActivated());
			switch (day) {
				case 1:
					mDay1.setActivated(!mDay1.isActivated());
					break;
				case 2:
					mDay2.setActivated(!mDay2.isActivated());
					break;
				case 3:
					mDay3.setActivated(!mDay3.isActivated());
					break;
				case 4:
					mDay4.setActivated(!mDay4.isActivated());
					break;
				case 5:
					mDay5.setActivated(!mDay5.isActivated());
					break;
				case 6:
					mDay6.setActivated(!mDay6.isActivated());
					break;
				case 0:
					mDay7.setActivated(!mDay7.isActivated());
					break;
			}
		}
	}

	/* Used to manage click on hours
	 */
	private class HourClickListener implements View.OnClickListener
	{
		public int min, hour;
		public boolean start;

		private HourClickListener(boolean start)
		{
			this.start = start;
			Hour hour;
			if (start) {
				hour = mSchedule.startTime;
			}
			else {
				hour = mSchedule.stopTime;
			}
			// When the schedule has no time for this side, hour and min keep their default of 0,
			// so the picker opens at 00:00.
			if (hour != null) {
				this.hour = hour.hourOfDay;
				this.min = hour.minute;
			}
		}

		@Override
		public void onClick(View v)
		{
			final com.melmelio.smart.control.lights.TimePickerDialog timePicker;
			timePicker = new com.melmelio.smart.control.lights.TimePickerDialog(getActivity(), new com.melmelio.smart.control.lights.TimePickerDialog.OnTimeSetListener()
			{
				@Override
				public void onTimeSet(com.melmelio.smart.control.lights.TimePickerDialog dialog, int hourSelect, int minSelected)
				{
					// A -1 in either value returns here without marking a change.
					if ((hourSelect != -1) && (minSelected != -1)) {
						mSchedule.setHasChangeToSave(true);
						if (start) {
							String time = getString(R.string.dawn_simulator_never);
							// If the checkbox left startOn false, the time resets to 00:00 and the
							// label keeps the never text; otherwise the existing Hour is updated
							// in place, or a new one is created.
							if (!mSchedule.startOn) {
								mSchedule.startTime = new Hour(0, 0);
							}
							else {
								if (mSchedule.startTime == null) {
									mSchedule.startTime = new Hour(hourSelect, minSelected);
									time = showHour(mSchedule.startTime);
								}
								else {
									mSchedule.startTime.hourOfDay = hourSelect;
									mSchedule.startTime.minute = minSelected;
									time = showHour(mSchedule.startTime);
								}
							}
							mStartTime.setText(time);
							// Remembered so that the next opening of this picker starts at the
							// chosen time.
							hour = hourSelect;
							min = minSelected;
						}
						else {
							String time = getString(R.string.dawn_simulator_never);
							if (!mSchedule.stopOn) {
								mSchedule.stopTime = new Hour(0, 0);
							}
							else {
								if (mSchedule.stopTime == null) {
									mSchedule.stopTime = new Hour(hourSelect, minSelected);
									time = showHour(mSchedule.stopTime);
								}
								else {
									mSchedule.stopTime.hourOfDay = hourSelect;
									mSchedule.stopTime.minute = minSelected;
									time = showHour(mSchedule.stopTime);
								}
							}
							mEndTime.setText(time);
							hour = hourSelect;
							min = minSelected;
						}
					}
				}
			}, hour, min);

			timePicker.getSeekBar().setVisibility(View.GONE);
			timePicker.getTextView().setVisibility(View.GONE);
			// The box starts unchecked and the matching on flag is set true as soon as the picker
			// opens; checking the box turns the flag off and dims the picker to 30% opacity.
			timePicker.getLayoutCheckBox().setVisibility(View.VISIBLE);
			timePicker.getCheckBox().setChecked(false);
			if (start) {
				timePicker.getTimePickerDeactivationTextView().setText(getString(R.string.do_not_switch_on));
				mSchedule.startOn = true;
			}
			else {
				timePicker.getTimePickerDeactivationTextView().setText(getString(R.string.dawn_simulator_end_checkbox));
				mSchedule.stopOn = true;
			}
			timePicker.getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					mSchedule.setHasChangeToSave(true);
					timePicker.getTimePicker().setAlpha(isChecked ? 0.3f : 1.0f);
					if (start) {
						mSchedule.startOn = !isChecked;
					}
					else {
						mSchedule.stopOn = !isChecked;
					}
				}
			});
			timePicker.show();
		}
	}

	/**
	 * Builds HH:mm by giving each part below 10 a "0" prefix, so 9 h 5 min gives "09:05"; a null
	 * Hour gives the unknown string.
	 */
	public String showHour(Hour hour)
	{
		StringBuilder sb;
		String minutes, heures;
		String heure = getString(R.string.unknown);

		if (hour != null) {
			int hours = hour.hourOfDay;
			int min = hour.minute;

			if (hours < 10) {
				sb = CommonHelper.startBuilder("0");
			}
			else {
				sb = CommonHelper.startBuilder("");
			}
			heures = sb.append(hours).toString();

			if (min < 10) {
				sb = CommonHelper.startBuilder("0");
			}
			else {
				sb = CommonHelper.startBuilder("");
			}
			minutes = sb.append(min).toString();
			heure = CommonHelper.concatToBuilder(heures, ":").append(minutes).toString();
		}
		return heure;
	}

	/**
	 * Keeps a copy of the given schedule
	 */
	public void updateSchedule(PlugSchedule schedule)
	{
		// Replaces the shared static copy, which every instance sees, without repainting any view.
		mSchedule = schedule.deepClone();
	}

	/**
	 * Relies on mSchedule already being set; if it is null, onActivityCreated dismisses the
	 * dialog.
	 */
	public static SchedulePlugDialogFragment instantiate()
	{
		Bundle arguments = new Bundle();
		SchedulePlugDialogFragment fragment = new SchedulePlugDialogFragment();
		fragment.setArguments(arguments);
		return fragment;
	}
}
