/*
 * Lists a plug's seven schedules and its timer in a one-column RecyclerView and writes changes to
 * the first controller. setAdapter seeds seven placeholders. Schedule replies and onScheduleChange
 * replace them by index, and a timer reply goes to position 7. After a connection, a
 * java.util.Timer posts mReadRunnable to the handler every 400 ms. That runnable reads "timer"
 * until onRead sets mReadTimer; the next tick then cancels the Timer.
 */
package com.melmelio.smart.control.plugs;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.schedules.PlugSchedule;
import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.adapters.SchedulesPlugMeshAdapter;
import com.melmelio.smart.control.lights.TimerDialogFragment;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.Timer;
import java.util.TimerTask;

public class CalendarFragment extends DeviceControlFragment implements SchedulesPlugMeshAdapter.OnScheduleClickListener, OnSchedulerChangeListener, TimerDialogFragment.OnTimerChangeListener {

    public static int LAYOUT_ID = R.layout.fragment_calendar_plug;

    public SchedulesPlugMeshAdapter mAdapter;
    public Handler mHandler = new Handler();

    public Timer mTimer;
    /**
     * Only onRead changes this, setting it to true when a "timer" reply arrives.
     */
    public boolean mReadTimer;
    /**
     * Runs on the handler's thread. It does nothing while mActivity is null and talks only to
     * controller index 0.
     */
    public Runnable mReadRunnable = new Runnable() {
        @Override
        public void run() {
            if (mActivity != null) {
                DeviceController controller = getControllers().get(0);
                if (!mReadTimer) {
                    controller.read("timer");
                } else {
                    mTimer.cancel();
                }
            }
        }
    };
    public RecyclerView mRecyclerView;

    public static CalendarFragment instantiate() {
        Bundle args = new Bundle();
        CalendarFragment fragment = new CalendarFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Built with the fragment; onScheduleClick replaces it with a new dialog on each click.
     */
    public SchedulePlugDialogFragment schedulePlugDialogFragment = SchedulePlugDialogFragment.instantiate();


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Attaches whatever adapter setAdapter stored, or null if setAdapter never ran.
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onConnected(DeviceController controller) {
        // Cancelling the old Timer first leaves only one poll loop; the task starts at once and
        // repeats every 400 ms.
        mHandler = new Handler();
        if (mTimer != null) mTimer.cancel();
        mTimer = new Timer();
        // Poll the timer until it has been read once
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A TimerTask runs on the Timer's own background thread, so the read is posted to
                // the handler instead of running here.
                mHandler.post(mReadRunnable);
            }
        }, 0, 400);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LAYOUT_ID, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops both this fragment's poll and the adapter's own timer.
        if (mTimer != null) mTimer.cancel();
        if (mAdapter != null) mAdapter.cancelTimer();
    }

    @Override
    public void onRead(DeviceController controller, String property, Object... arguments) {
        // A calendar the system restored (the screen recreated) was never handed an adapter.
        if (mAdapter == null) return;
        // Property names other than these two are ignored.
        switch (property) {
            case "plug_mesh_schedule":
                PlugSchedule schedule = (PlugSchedule) arguments[0];
                if (schedule != null) {
                    mAdapter.replace(schedule.index, schedule);
                }
                break;
            case "timer":
                // The flag is set before the null check, so even an empty timer reply stops the
                // polling.
                mReadTimer = true;
                ScheduleTimer timer = (ScheduleTimer) arguments[0];
                if (timer != null) onTimerChange(timer);
                break;
        }
    }

    @Override
    public void onScheduleChange(PlugSchedule schedule) {
        if (mAdapter != null) mAdapter.replace(schedule.index, schedule);
    }

    @Override
    public void onScheduleClick(Object schedule) {
        schedulePlugDialogFragment = null;
        // A fresh dialog is loaded with the clicked schedule for each click.
        schedulePlugDialogFragment = SchedulePlugDialogFragment.instantiate();
        schedulePlugDialogFragment.updateSchedule((PlugSchedule) schedule);
        schedulePlugDialogFragment.show(getChildFragmentManager(), null);
    }

    /**
     * Writes only to the first controller. A ScheduleTimer is written as "timer" and any other
     * object as "plug_mesh_schedule"; the analytics event is sent only when notify is true.
     */
    @Override
    public void onScheduleToggle(Object schedule, boolean notify) {
        DeviceController controller = getControllers().get(0);
        if (schedule instanceof ScheduleTimer) {
            controller.write("timer", schedule);
            if (notify) {
                Answers.getInstance().logCustom(new CustomEvent("PlugSchedule").putCustomAttribute("Schedule", "Timer"));
            }
        } else {
            controller.write("plug_mesh_schedule", schedule);
            if (notify) {
                Answers.getInstance().logCustom(new CustomEvent("PlugSchedule").putCustomAttribute("Schedule", "Program"));
            }
        }
    }

    /**
     * Relies on setAdapter's seven seeds: the first timer is appended, taking the count from 7 to
     * 8, and later timers replace index 7.
     */
    @Override
    public void onTimerChange(ScheduleTimer timer) {
        // The timer is shown after the seven schedules, at position 7, so it takes no schedule's
        // place.
        if (mAdapter.getItemCount() > 7) mAdapter.replace(7, timer);
        else mAdapter.add(timer);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The layout must contain a RecyclerView with android.R.id.list.
        mRecyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        // Draws the theme's listDivider below each visible child, from its bottom edge plus its
        // bottom margin, across the padded width. The attribute is looked up on every draw pass,
        // and nothing is drawn if the theme defines no divider.
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                TypedArray attrs = getContext().obtainStyledAttributes(new int[]{android.R.attr.listDivider});
                Drawable divider = attrs.getDrawable(0);
                // The TypedArray is recycled as soon as the drawable is read; the drawable is used
                // afterwards.
                attrs.recycle();
                int parentRight = parent.getWidth() - parent.getPaddingRight();
                int parentLeft = parent.getPaddingLeft();
                int childCount = parent.getChildCount();
                for (int index =0;  index < childCount;  index++) {
                    View child = parent.getChildAt(index);
                    RecyclerView.LayoutParams layout = (RecyclerView.LayoutParams) child.getLayoutParams();
                    int top = child.getBottom() + layout.bottomMargin;
                    int bottom = (divider != null ? divider.getIntrinsicHeight() : 0) + top;
                    if (divider != null) {
                        divider.setBounds(parentLeft, top, parentRight, bottom);
                        divider.draw(c);
                    }
                }
            }
        });
    }

    /**
     * mAdapter is null until this runs (never, in a calendar the system restored): onRead and
     * onScheduleChange then do nothing, and the click callbacks use it without a check.
     * Fills seven disabled placeholders, indices 0 to 6, with all days false, so later replace
     * calls find a slot.
     */
    public void setAdapter(SchedulesPlugMeshAdapter adapter) {
        mAdapter = adapter;
        mAdapter.clear();
        // All seven placeholders share this one array, and every day in it is false.
        boolean[] boolDays = new boolean[7];
        mAdapter.add(new PlugSchedule(false, null, null, boolDays, 0, false, false));
        mAdapter.add(new PlugSchedule(false, null, null, boolDays, 1, false, false));
        mAdapter.add(new PlugSchedule(false, null, null, boolDays, 2, false, false));
        mAdapter.add(new PlugSchedule(false, null, null, boolDays, 3, false, false));
        mAdapter.add(new PlugSchedule(false, null, null, boolDays, 4, false, false));
        mAdapter.add(new PlugSchedule(false, null, null, boolDays, 5, false, false));
        mAdapter.add(new PlugSchedule(false, null, null, boolDays, 6, false, false));
    }

    @Override
    public void onMtuChanged(final int rssi, final int status) {
    }
}
