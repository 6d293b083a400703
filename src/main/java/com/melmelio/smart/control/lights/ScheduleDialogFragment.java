/*
 * Edits a deep copy of one schedule, so the caller's object stays unchanged until the device
 * confirms a write. instantiate stores the type and the copy in static fields, and
 * onActivityCreated binds each control to that copy and shows only the rows its class uses. Every
 * user edit also raises hasChangeToSave, so the back arrow can ask before discarding. Save writes
 * the copy under the property named for its type. The listener registered on the parent's first
 * controller waits for onWrite of that property, hands the written schedule to the parent and
 * dismisses. Picks from the scene dialog arrive through the three click interfaces, and all of
 * them go through setScene.
 */
package com.melmelio.smart.control.lights;

import app.feature.CommonHelper;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.Sequence;
import com.melmelio.core.model.schedules.DawnSimulator;
import com.melmelio.core.model.schedules.Nightlight;
import com.melmelio.core.model.schedules.PresenceSimulator;
import com.melmelio.core.model.schedules.Program;
import com.melmelio.core.model.schedules.Schedule;
import com.melmelio.core.model.schedules.StartAndEndTime;
import com.melmelio.core.util.Hour;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SimpleDeviceListener;
import com.melmelio.smart.control.widget.CardImageView;
import com.melmelio.smart.control.widget.ColorTemperaturePicker;

/**
 * Full-screen dialog editing a nightlight, dawn simulator, presence simulator or program on a copy
 * of it: start and end times, days, scene and brightness, and the rows of its type. Save writes it
 * to the first controller of the parent DeviceControlFragment; the dialog closes when onWrite
 * confirms the write, after telling the parent (an OnScheduleChangeListener).
 */
public class ScheduleDialogFragment extends DialogFragment implements PresenceSimulatorScheduler.OnSchedulerChangeListener,
        OnFavoriteClickListener, OnColorTemperatureClickListener, OnSequenceClickListener
{
    public static int LAYOUT_ID = R.layout.dialog_fragment_schedule;

    /**
     * Chooses the cast in instantiate, the property name in getProperty and the toolbar title.
     */
    public enum SCHEDULE_TYPE
    {
        NIGHTLIGHT, DAWN_SIMULATOR, PRESENCE_SIMULATOR, PROGRAM
    }

    /**
     * The parent fragment must implement this, because mListener casts getParentFragment() to it.
     */
    public interface OnScheduleChangeListener
    {
        void onScheduleChange(Schedule schedule);
    }

    /**
     * Static, as in the sibling dialogs: the arguments bundle stays empty.
     */
    public static SCHEDULE_TYPE mType;
    /**
     * Holds the deep copy that every control of the dialog edits and that Save writes.
     */
    public static Schedule mSchedule;
    /**
     * The parent's first controller, set in onActivityCreated; it is null before that, which
     * onDestroy checks.
     */
    public DeviceController mDeviceController;

    public SwitchCompat mEnable, mRandomScheduler, mOnOff;
    public RelativeLayout mLayoutStartTime, mLayoutEndTime, mLayoutScheduler, mLayoutRandomScheduler, mLayoutOnOff;
    public TextView mTextStartTime, mStartTime, mTextEndTime, mEndTime, mTextDawn;
    public TextView mondayTextView, tuesdayTextView, wednesdayTextView, thursdayTextView, fridayTextView, saturdayTextView, sundayTextView;
    public LinearLayout mLayoutDawnDuration, mLayoutScene;
    public SeekBar mDawnDuration, mBrightness;
    /**
     * The hour grid for a presence simulator; its edits come back through onSchedulerChange.
     */
    public PresenceSimulatorScheduler mScheduler;
    public CardImageView mColor;
    public ImageView mSequence;

    public static ScheduleDialogFragment instantiate(SCHEDULE_TYPE type, Schedule schedule)
    {
        mType = type;
        // The cast must match the type given, so a schedule of another class throws
        // ClassCastException; PROGRAM is taken by default. Cloning means that closing without
        // saving leaves the caller's schedule as it was.
        switch (type) {
            case NIGHTLIGHT:
                mSchedule = ((Nightlight) schedule).deepClone();
                break;
            case DAWN_SIMULATOR:
                mSchedule = ((DawnSimulator) schedule).deepClone();
                break;
            case PRESENCE_SIMULATOR:
                mSchedule = ((PresenceSimulator) schedule).deepClone();
                break;
            default:
                mSchedule = ((Program) schedule).deepClone();
                break;
        }
        ScheduleDialogFragment fragment = new ScheduleDialogFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    private String getProperty()
    {
        // One name serves both for the write and for recognising its confirmation in onWrite, so
        // the two always agree.
        switch (mType) {
            case NIGHTLIGHT:
                return "nightlight";
            case DAWN_SIMULATOR:
                return "dawn_simulator";
            case PRESENCE_SIMULATOR:
                return "presence_simulator";
            default:
                return "program";
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Uses the app theme with no title; onStart also stretches the window to the full screen.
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
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Needs the parent to be a DeviceControlFragment with at least one controller; schedules
        // go to the first controller only.
        mDeviceController = ((DeviceControlFragment) getParentFragment()).getControllers().get(0);
        // Registered here and removed in onDestroy, so onWrite reaches this dialog only while it
        // exists.
        mDeviceController.registerDeviceListener(mListener);

        Toolbar toolbar = (Toolbar) getView().findViewById(R.id.toolbar);
        toolbar.setTitle(mType == SCHEDULE_TYPE.NIGHTLIGHT ? R.string.nightlight : mType == SCHEDULE_TYPE.DAWN_SIMULATOR
                ? R.string.dawn_simulator : mType == SCHEDULE_TYPE.PRESENCE_SIMULATOR ? R.string.presence_simulator : R.string.program);
        toolbar.inflateMenu(R.menu.dialog_fragment_schedule);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // Only the save item is handled, and every item click is reported as consumed.
                if (item.getItemId() == R.id.menu_save) {
                    // The dialog is dismissed on write
                    mDeviceController.write(getProperty(), mSchedule);
                }
                return true;
            }
        });
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Unsaved edits ask for confirmation first. Either way only the copy is dropped,
                // and the device keeps its schedule.
                if (mSchedule.hasChangeToSave()) {
                    new AlertDialog.Builder(getContext()).setMessage(getString(R.string.ignore_change))
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dismiss();
                                }
                            }).show();
                } else {
                    dismiss();
                }
            }
        });

        // Row visibility depends on the copy's class: times for a StartAndEndTime, duration for a
        // DawnSimulator, the scheduler rows for a PresenceSimulator, and the on-off switch for a
        // Program or a DawnSimulator.
        boolean times = mSchedule instanceof StartAndEndTime;
        mLayoutStartTime.setVisibility(times ? View.VISIBLE : View.GONE);
        // A Program shows only a start time, so its end row stays hidden even though it is a
        // StartAndEndTime.
        mLayoutEndTime.setVisibility(times && !(mSchedule instanceof Program) ? View.VISIBLE : View.GONE);
        mLayoutDawnDuration.setVisibility(mSchedule instanceof DawnSimulator ? View.VISIBLE : View.GONE);
        mLayoutScheduler.setVisibility(mSchedule instanceof PresenceSimulator ? View.VISIBLE : View.GONE);
        mLayoutRandomScheduler.setVisibility(mSchedule instanceof PresenceSimulator ? View.VISIBLE : View.GONE);
        mLayoutOnOff.setVisibility(mSchedule instanceof Program || mSchedule instanceof DawnSimulator ? View.VISIBLE : View.GONE);
        // A plug's presence simulator has no scene
        mLayoutScene.setVisibility(mSchedule.scene == null ? View.GONE : View.VISIBLE);

        // The switch is set before its listener is attached, so showing the stored state does not
        // count as a change.
        mEnable.setChecked(mSchedule.enabled);
        mEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                mSchedule.setHasChangeToSave(true);
                mSchedule.enabled = isChecked;
            }
        });
        if (times) {
            mStartTime.setText(showHour(((StartAndEndTime) mSchedule).getStartTime()));
            mStartTime.setOnClickListener(new HourClickListener(true));
            if (!(mSchedule instanceof Program)) {
                mEndTime.setText(showHour(((StartAndEndTime) mSchedule).getEndTime()));
                mEndTime.setOnClickListener(new HourClickListener(false));
            }
        }
        if (mSchedule instanceof DawnSimulator) {
            mTextDawn.setText(getString(R.string.schedule_dawn_duration, ((DawnSimulator) mSchedule).dawnDuration));
            // The bar runs from 0 to 60, and its value goes straight into dawnDuration and into
            // the label.
            mDawnDuration.setMax(60);
            mDawnDuration.setProgress(((DawnSimulator) mSchedule).dawnDuration);
            mDawnDuration.setOnSeekBarChangeListener(new SeekBarListener());
        }
        if (mSchedule instanceof PresenceSimulator) {
            mScheduler.setFragmentForCallback(this);
            // The grid gets the stored array; PresenceSimulator.schedule is replaced as a whole
            // each time the grid reports a change.
            mScheduler.setSchedule(((PresenceSimulator) mSchedule).schedule);
            mRandomScheduler.setChecked(((PresenceSimulator) mSchedule).randomSchedule);
            mRandomScheduler.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    mSchedule.setHasChangeToSave(true);
                    ((PresenceSimulator) mSchedule).randomSchedule = isChecked;
                }
            });
        }
        if (mSchedule instanceof Program || mSchedule instanceof DawnSimulator) {
            // One switch serves two fields: turnOn for a Program and endOn for a DawnSimulator.
            mOnOff.setChecked(mSchedule instanceof Program ? ((Program) mSchedule).turnOn : ((DawnSimulator) mSchedule).endOn);
            mOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    mSchedule.setHasChangeToSave(true);
                    if (mSchedule instanceof Program) {
                        ((Program) mSchedule).turnOn = isChecked;
                    } else {
                        ((DawnSimulator) mSchedule).endOn = isChecked;
                    }
                }
            });
        }

        // day_1..day_7 are Monday..Sunday; daysOfWeek[0] is Sunday
        TextView[] days = {sundayTextView, mondayTextView, tuesdayTextView, wednesdayTextView, thursdayTextView, fridayTextView, saturdayTextView};
        // Index i is the same in the views array and in daysOfWeek, so the click listener for the
        // Tuesday view (i = 2) writes daysOfWeek[2].
        for (int i = 0; i < days.length; i++) {
            CommonHelper.setWeekDaySubstring(this, i, 0, 1, days[i]);
            days[i].setActivated(mSchedule.daysOfWeek[i]);
            days[i].setOnClickListener(new DayClickListener(i));
        }

        // Brightness runs from 0 to 100 and applies to every kind of scene; setScene moves the bar
        // when a favourite brings its own brightness.
        mBrightness.setMax(100);
        mBrightness.setProgress(mSchedule.brightness);
        mBrightness.setOnSeekBarChangeListener(new SeekBarListener());
        mLayoutScene.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The picker is shown in the child fragment manager, so its lifetime is tied to
                // this dialog; it opens on the current mode and scene.
                SceneDialogFragment.instantiate(mSchedule.mode, 2, true, mSchedule.mode, mSchedule.scene).show(getChildFragmentManager(), null);
            }
        });
        // Draws the stored scene once every row is bound.
        showScene();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Done in onStart because the dialog window exists by then; MATCH_PARENT on both sides
            // makes the dialog fill the screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (mDeviceController != null) {
            // Guarded because the fragment can be destroyed before onActivityCreated has set the
            // controller.
            mDeviceController.unregisterDeviceListener(mListener);
        }
    }

    @Override
    public void onSchedulerChange(boolean[] schedule)
    {
        // The scheduler hands over its whole array, which replaces the stored one.
        mSchedule.setHasChangeToSave(true);
        ((PresenceSimulator) mSchedule).schedule = schedule;
    }

    @Override
    public void onFavoriteClick(Favorite favorite)
    {
        // lightMode 0 is white, and the favourite's temperature and white brightness are used as
        // they are. Any other mode converts the ARGB colour to HSV, so pure red 0xFFFF0000 gives
        // {0, 1, 1}, and uses the colour brightness.
        if (favorite.lightMode == 0) {
            setScene(0, favorite.whiteTemperature, favorite.whiteBrightness);
        } else {
            float[] hsv = new float[3];
            Color.colorToHSV(favorite.color, hsv);
            setScene(1, hsv, favorite.colorBrightness);
        }
    }

    @Override
    public void onColorTemperatureClick(int slot, int value)
    {
        // Only the scene changes and the current brightness is kept. Slot 0 is a temperature, and
        // slot 1 is an ARGB colour converted to HSV.
        if (slot == 0) {
            setScene(0, value, mSchedule.brightness);
        } else {
            float[] hsv = new float[3];
            Color.colorToHSV(value, hsv);
            setScene(1, hsv, mSchedule.brightness);
        }
    }

    @Override
    public void onSequenceClick(Sequence sequence)
    {
        // Mode 2 stores the Sequence object itself as the scene.
        setScene(2, sequence, mSchedule.brightness);
    }

    /**
     * The scene's Java type follows the mode: an Integer temperature for 0, a float[3] HSV for 1
     * and a Sequence for 2. showScene draws by checking these types.
     */
    private void setScene(int mode, Object scene, int brightness)
    {
        mSchedule.setHasChangeToSave(true);
        mSchedule.setMode(mode);
        mSchedule.scene = scene;
        mSchedule.brightness = brightness;
        // This setProgress call does not come from the user, so SeekBarListener ignores it and the
        // brightness set just above stands.
        mBrightness.setProgress(brightness);
        showScene();
    }

    /**
     * A swatch for a white temperature (mode 0) or an HSV colour (mode 1), a gradient for a sequence.
     */
    private void showScene()
    {
        Object scene = mSchedule.scene;
        // Exactly one of the two views is visible: the gradient for a Sequence, the swatch
        // otherwise.
        mColor.setVisibility(scene instanceof Sequence ? View.GONE : View.VISIBLE);
        mSequence.setVisibility(scene instanceof Sequence ? View.VISIBLE : View.GONE);
        if (scene instanceof Sequence) {
            Sequence sequence = (Sequence) scene;
            // The array is at least two long, and the last colour repeats to fill it. A one-colour
            // sequence [c] becomes [c, c], while three colours are copied as they are.
            int[] colors = new int[Math.max(2, sequence.colors.size())];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = sequence.colors.get(Math.min(i, sequence.colors.size() - 1));
            }
            mSequence.setImageDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors));
        } else if (scene instanceof float[]) {
            // The stored HSV array is turned back into an ARGB int for a solid swatch.
            mColor.setImageDrawable(new ColorDrawable(Color.HSVToColor((float[]) scene)));
        } else if (scene instanceof Integer) {
            // ColorTemperaturePicker turns the stored temperature into the colour shown.
            mColor.setImageDrawable(new ColorDrawable(ColorTemperaturePicker.getColor((Integer) scene)));
        }
    }

    /**
     * "07:05"; the unknown text for no time.
     */
    public String showHour(Hour hour)
    {
        return hour == null ? getString(R.string.unknown) : String.format("%02d:%02d", hour.hourOfDay, hour.minute);
    }

    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // setProgress calls from code, in onActivityCreated and setScene, return here, so they
            // neither mark a change nor overwrite values.
            if (!fromUser) {
                return;
            }
            mSchedule.setHasChangeToSave(true);
            // One listener serves both bars: anything other than mBrightness is the dawn bar,
            // which only a DawnSimulator has attached.
            if (seekBar == mBrightness) {
                mSchedule.brightness = progress;
            } else {
                ((DawnSimulator) mSchedule).dawnDuration = progress;
                mTextDawn.setText(getString(R.string.schedule_dawn_duration, progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }
    }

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
            // The view's activated state is toggled first, and the new state is then copied into
            // daysOfWeek, so the view and the array stay equal.
            v.setActivated(!v.isActivated());
            mSchedule.daysOfWeek[day] = v.isActivated();
        }
    }

    private class HourClickListener implements View.OnClickListener
    {
        /**
         * True edits the start time, false the end time.
         */
        public boolean start;

        private HourClickListener(boolean start)
        {
            this.start = start;
        }

        @Override
        public void onClick(View v)
        {
            // This listener is only attached when the schedule is a StartAndEndTime, so the cast
            // holds.
            final StartAndEndTime times = (StartAndEndTime) mSchedule;
            Hour hour = start ? times.getStartTime() : times.getEndTime();
            // The picker opens on the stored time, or on 00:00 when none is set.
            TimePickerDialog timePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener()
            {
                @Override
                public void onTimeSet(TimePickerDialog dialog, int hourOfDay, int minute)
                {
                    mSchedule.setHasChangeToSave(true);
                    if (start) {
                        times.setStartTime(new Hour(hourOfDay, minute));
                        mStartTime.setText(showHour(times.getStartTime()));
                    } else {
                        times.setEndTime(new Hour(hourOfDay, minute));
                        mEndTime.setText(showHour(times.getEndTime()));
                    }
                }
            }, hour == null ? 0 : hour.hourOfDay, hour == null ? 0 : hour.minute);
            // This TimePickerDialog also carries a seek bar, a text and a check box row; all three
            // are hidden for a plain time choice.
            timePicker.getSeekBar().setVisibility(View.GONE);
            timePicker.getTextView().setVisibility(View.GONE);
            timePicker.getLayoutCheckBox().setVisibility(View.GONE);
            timePicker.show();
        }
    }

    /**
     * A confirmed write of the edited schedule tells the parent and closes the dialog.
     */
    public final DeviceController.DeviceListener mListener = new SimpleDeviceListener()
    {
        @Override
        public void onWrite(DeviceController deviceController, String propertyName, Object... values)
        {
            // Writes of other properties through the same controller are ignored, and the parent
            // receives the written value, values[0].
            if (propertyName.equals(getProperty())) {
                ((OnScheduleChangeListener) getParentFragment()).onScheduleChange((Schedule) values[0]);
                // Dismissed only after the parent has been told, so the parent has the new
                // schedule before the dialog goes away.
                dismiss();
            }
        }
    };
}
