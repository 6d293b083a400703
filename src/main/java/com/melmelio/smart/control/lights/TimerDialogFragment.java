/*
 * Full-screen dialog for editing a device's countdown timer with an enable switch, a power-state
 * switch and a 1 to 60 minute picker. instantiate stores a deep copy of the timer in the static
 * mTimer, which the view listeners edit in place while marking it as changed. onActivityCreated
 * takes the parent DeviceControlFragment's first controller and registers mListener, which
 * refreshes the views when the timer is read and, after a timer write, tells the parent through
 * OnTimerChangeListener and closes. Saving goes through the toolbar menu; the back arrow asks for
 * confirmation when there are unsaved edits.
 */
package com.melmelio.smart.control.lights;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.NumberPicker;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SimpleDeviceListener;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class TimerDialogFragment extends DialogFragment
{
    public static int LAYOUT_ID = R.layout.dialog_fragment_timer;

    /**
     * Static, so instantiate can set it before any instance exists; all instances share one timer
     * and a later instantiate replaces the one an open dialog edits.
     */
    public static ScheduleTimer mTimer;
    public DeviceController mDeviceController;
    /**
     * These four fields are filled by ButterKnife in onCreateView and are null before it.
     */
    @BindView(R.id.toolbar) public Toolbar mToolbar;
    @BindView(R.id.alarm_switch) public SwitchCompat mEnable;
    @BindView(R.id.power_state_switch) public SwitchCompat mPowerState;
    @BindView(R.id.time_picker) public NumberPicker mTimePicker;

    public interface OnTimerChangeListener
    {
        void onTimerChange(ScheduleTimer timer);
    }

    /**
     * The timer travels through the static field, not the empty argument bundle, so a recreated
     * fragment sees whatever mTimer holds then.
     */
    public static TimerDialogFragment instantiate(ScheduleTimer timer)
    {
        Bundle args = new Bundle();

        // Set schedule
        mTimer = timer.deepClone();

        TimerDialogFragment timerDialogFragment = new TimerDialogFragment();
        timerDialogFragment.setArguments(args);

        return timerDialogFragment;
    }

    private void saveTimer()
    {
        // A save restarts the countdown at the full timeout, e.g. timeout 900 gives remainingTime
        // 900. The dialog stays open until onWrite confirms the write.
        mTimer.remainingTime = mTimer.timeout;
        mDeviceController.write("timer", mTimer);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        final TypedValue value = new TypedValue();

        getActivity().getTheme().resolveAttribute(R.attr.colorAccent, value, true);
        // The parent must be a DeviceControlFragment, otherwise this cast throws.
        ArrayList<DeviceController> deviceControllers =((DeviceControlFragment) getParentFragment()).getControllers();
        mDeviceController = deviceControllers.get(0);

        // Register device listener
        mDeviceController.registerDeviceListener(mListener);

        mToolbar.setTitle(R.string.timer);
        mToolbar.inflateMenu(R.menu.dialog_fragment_schedule);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                switch (item.getItemId())
                {
                    case R.id.menu_save:
                        saveTimer();
                        // NOTE: timer will be dismiss on write
                        break;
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
                if (mTimer.hasChangeToSave())
                {
                    // Ask user confirmation
                    new AlertDialog.Builder(getContext())
                            .setMessage(getString(R.string.ignore_change))
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dismiss();
                                }
                            })
                            .show();
                }
                else
                {
                    dismiss();
                }
            }
        });

        // Falls back to the default program when no timer was set.
        if (mTimer == null)
        {
            mTimer = ScheduleTimer.getDefaultProgram();
        }

        // The views are set before their listeners are attached further down, so these initial
        // values do not mark the timer as changed.
        mEnable.setChecked(mTimer.enabled);
        mPowerState.setChecked(mTimer.turnOn);
        mTimePicker.setMinValue(1);
        mTimePicker.setMaxValue(60);
        // timeout is in seconds and the picker in minutes; integer division drops seconds, e.g.
        // 900 gives 15 and 90 gives 1.
        mTimePicker.setValue(mTimer.timeout / 60);

        // Uses reflection on NumberPicker's private mSelectionDivider to paint the selection lines
        // white; if no such field exists the loop ends without change, and a failed set is only
        // printed.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields)
        {
            if (pf.getName().equals("mSelectionDivider"))
            { // mSelectionDivider
                // field or
                // mSelectionDividerHeight
                // for older versions
                pf.setAccessible(true);
                try
                {
                    pf.set(mTimePicker, new ColorDrawable(Color.WHITE));
                }
                catch (IllegalArgumentException | Resources.NotFoundException | IllegalAccessException e)
                {
                    e.printStackTrace();
                }
                break;
            }
        }

        mEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                mTimer.setHasChangeToSave(true);
                mTimer.enabled = isChecked;
            }
        });
        mPowerState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                mTimer.setHasChangeToSave(true);
                mTimer.turnOn = isChecked;
            }
        });
        mTimePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                mTimer.setHasChangeToSave(true);
                // Back to seconds: picking 5 stores 300.
                mTimer.timeout = picker.getValue()*60;
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Full theme style with no title, matching the full-screen layout set in onStart.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(LAYOUT_ID, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregistering stops the controller from calling into a destroyed dialog; it assumes
        // onActivityCreated ran and set mDeviceController.
        mDeviceController.unregisterDeviceListener(mListener);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        // Makes the dialog fill the screen; done in onStart because the window exists by then.
        if (dialog != null && dialog.getWindow() != null)
        {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {

    }

    public final DeviceController.DeviceListener mListener = new SimpleDeviceListener()
    {
        @Override
        public void onConnected(DeviceController deviceController)
        {
            // Each new connection triggers a fresh timer read.
            deviceController.read("timer");
        }

        @Override
        public void onRead(DeviceController deviceController, String propertyName, Object... values)
        {
            switch (propertyName)
            {
                case "timer":
                    ScheduleTimer timer = (ScheduleTimer)values[0];
                    if(timer != null) {
                        // The device's object replaces the edited copy, so unsaved edits to fields
                        // are lost here.
                        mTimer = timer;

                        // setChecked fires the switch listeners, which set the changed flag;
                        // saving and restoring it keeps a refresh from the device from counting as
                        // a user edit.
                        boolean hadChangeToSave = mTimer.hasChangeToSave();
                        mEnable.setChecked(mTimer.enabled);
                        mPowerState.setChecked(mTimer.turnOn);
                        mTimePicker.setValue(mTimer.timeout/60);
                        mTimer.setHasChangeToSave(hadChangeToSave);
                    }
                    break;
            }
        }

        @Override
        public void onWrite(DeviceController deviceController, String propertyName, Object... values)
        {
            switch (propertyName)
            {
                case "timer":
                    ((OnTimerChangeListener)getParentFragment()).onTimerChange((ScheduleTimer)values[0]);
                    dismiss();
                    break;
            }
        }
    };
}
