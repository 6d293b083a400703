/*
 * Shows a device's presence simulator and mesh schedules in a one-column list and keeps them in
 * step with the fragment's first device controller. onViewCreated builds the list, its divider
 * decoration, the calendar dialog and both adapters; onActivityCreated then fills the main adapter
 * with two rows (a presence simulator placeholder and the shared MeshScheduleSet) and starts
 * reading. Reads are polled: onConnected starts a Timer whose task posts mReadRunnable to the
 * handler's thread, which asks for the presence simulator until its reply arrives, then for the
 * mesh schedule, then cancels the timer. Replies in onRead and edits from the schedule dialog
 * replace rows in the adapters.
 */
package com.melmelio.smart.control.lights;

import android.content.Context;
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
import android.widget.TextView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.model.MeshScheduleSet;
import com.melmelio.core.model.schedules.PlugSchedule;
import com.melmelio.core.model.schedules.PresenceSimulator;
import com.melmelio.core.model.schedules.Schedule;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.adapters.SchedulesPlugAdapter;
import com.melmelio.smart.control.adapters.SchedulesPlugMeshAdapter;
import com.melmelio.smart.control.common.Log;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment used to display and interact with weekly schedules and presence simulator
 *
 */
public class SchedulePlugFragment extends DeviceControlFragment implements SchedulesPlugAdapter.OnScheduleClickListener,
        ScheduleDialogFragment.OnScheduleChangeListener
{

    /**
     * Layout inflated by onCreateView; it must contain android.R.id.list and R.id.empty_view for
     * onViewCreated.
     */
    public static int LAYOUT_ID = R.layout.fragment_schedules;

    public RecyclerView mRecyclerView;
    public TextView mEmptyView;
    public SchedulesPlugAdapter mAdapter;

    // Schedules
    public static int PRESENCE_SIMULATOR_ROW_INDEX = 0;
    /**
     * Position 1 is where onActivityCreated adds meshScheduleSet, right after the presence
     * simulator placeholder at position 0.
     */
    public static int PROGRAM_ROW_INDEX = 1;
    /**
     * Set by onRead when each property's reply arrives, even a null one; mReadRunnable uses them
     * to choose the next read and to stop polling. Nothing in this class resets them.
     */
    public boolean mReadSchedules;
    public boolean mReadPresenceSimulator;

    // Runnable
    public Runnable mReadRunnable;
    /**
     * Created on the thread that builds the fragment, so posted runnables run there; onConnected
     * replaces it with one bound to its own calling thread.
     */
    public Handler mHandler = new Handler();
    public Timer mTimer;

    /**
     * Owned by the calendar dialog; onRead puts each PlugSchedule into it at the schedule's index.
     */
    public SchedulesPlugMeshAdapter meshScheduleAdapter;

    public CalendarDialogFragment calendarDialogFragment;

    /**
     * Shared object: it is row 1 of mAdapter and onRead adds schedules to it, so the list shows
     * new schedules after a refresh without replacing the row.
     */
    public MeshScheduleSet meshScheduleSet = new MeshScheduleSet();
    
    public SchedulePlugFragment()
    {
        // Sends at most one read per tick. Trace: the first ticks read presence_simulator until
        // onRead sets its flag, later ticks read plug_mesh_schedule until that flag is set, and
        // the next tick cancels the timer. While mActivity is null a tick does nothing but the
        // timer keeps running.
        mReadRunnable = new Runnable()
        {
           @Override
           public void run()
           {
               if (mActivity != null)
               {
                   DeviceController deviceController = getControllers().get(0);

                   if (!mReadPresenceSimulator)
                   {
                       deviceController.read("presence_simulator");
                   }
                   else if (!mReadSchedules)
                   {
                       deviceController.read("plug_mesh_schedule");
                   }
                   else
                   {
                       mTimer.cancel();
                   }
               }
           }
        };
    }

    /**
     * Groups always get the group message and no list; a single device shows the list only when it
     * supports schedules, otherwise the update message.
     */
    private void setEmptyViewVisibility()
    {
        if (getItem().isGroup())
        {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setText(R.string.no_schedules_group);
            mEmptyView.setVisibility(View.VISIBLE);
        }
        else if(getControllers().get(0).getDevice().isScheduleSupported() == true)
        {
            mEmptyView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
        else
        {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setText(R.string.schedules_update);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Relies on onViewCreated having already set mRecyclerView and mEmptyView.
        setEmptyViewVisibility();
        // Set the scheduler adapter to the RecyclerView
        mRecyclerView.setAdapter(mAdapter);

        // Clearing before the two add calls below keeps the rows at exactly two when this runs
        // again.
        mAdapter.clear();

        // A connected controller gets timer-driven polling; otherwise only a Bluefi device with
        // Wi-Fi gets one read per property not yet read, with no repeat if a reply is lost.
        if(getControllers().get(0).isConnected() == true)
        {
            onConnected(getControllers().get(0));
        }
        else
        {
            if(getControllers().get(0).getDevice().isBluefiDevice())
            {
                BluefiController controller = (BluefiController)getControllers().get(0);
                if(controller.isWifiConnected()) {

                if (!mReadPresenceSimulator)
                {
                    getControllers().get(0).read("presence_simulator");
                }

                if (!mReadSchedules)
                {
                    getControllers().get(0).read("plug_mesh_schedule");
                }
                }
            }
            else
            {   
                Log.e(SchedulePlugFragment.class.getName(),"onActivityCreated() Schedule not handled");
            }
        }

        // Light support is turned off only when a descriptor exists and lacks white_brightness; a
        // null descriptor counts as supported.
        if (getControllers().get(0).getDevice().getDeviceDescriptor() != null && getControllers().get(0).getDevice().getDeviceDescriptor().getProperties().contains("white_brightness") == false)
        {
            mAdapter.setLightSupported(false);
        }
        else
        {
            mAdapter.setLightSupported(true);
        }

        mAdapter.setColorSupported(false);

        // The null row is the presence simulator placeholder that onRead or onScheduleChange
        // replace; the order of these two adds fixes the row indices 0 and 1.
        mAdapter.add(null);
        mAdapter.add(meshScheduleSet);
    }

    @Override
    public void onConnected(DeviceController controller)
    {
        // Devices without schedule support get no polling at all.
        if(controller.getDevice().isScheduleSupported() == true)
        {
            mHandler = new Handler();
            // Cancelling first means a repeated connect leaves one timer, not two. The Timer runs
            // on its own thread, so its task only posts to mHandler; the controller calls run on
            // the handler's thread, starting at once and then every READ_DELAY (400 ms).
            if (mTimer != null)
            {
                mTimer.cancel();
            }
            mTimer = new Timer();
            mTimer.schedule(
                    new TimerTask()
                    {
                       @Override
                       public void run()
                       {
                           mHandler.post(mReadRunnable);
                       }
                    }, 0, ViewUtils.READ_DELAY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(LAYOUT_ID, container, false);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops polling and the adapter's timer so no reads or row updates are started after the
        // fragment is gone.
        if (mTimer != null)
        {
            mTimer.cancel();
        }

        if (mAdapter != null)
        {
            mAdapter.cancelTimer();
        }
    }

    @Override
    public void onMtuChanged(int mtu, int status)
    {
    }

    @Override
    public void onRead(DeviceController deviceController, String propertyName, Object... values)
    {
        switch (propertyName)
        {
            // Presence Simulator
            case "presence_simulator":
                // The flag is set before the null check, so a null reply still moves polling on to
                // the next property, leaving the row as it is.
                mReadPresenceSimulator = true;
                PresenceSimulator presenceSimulator = (PresenceSimulator) values[0];
                if (presenceSimulator != null)
                {
                    mAdapter.replace(PRESENCE_SIMULATOR_ROW_INDEX, presenceSimulator);
                }
                break;
            case "plug_mesh_schedule":
                mReadSchedules = true;
                PlugSchedule plugSchedule = (PlugSchedule)values[0];
                if (plugSchedule != null)
                {
                    // plugSchedule.index places the schedule in both the calendar adapter and the
                    // shared set; notifyDataSetChanged redraws the main list, whose row 1 is that
                    // set.
                    meshScheduleAdapter.replace(plugSchedule.index, plugSchedule);
                    meshScheduleSet.addSchedule(plugSchedule.index, plugSchedule);
                    mAdapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onScheduleChange(Schedule schedule)
    {
        // Only presence simulator edits come back here; other schedule types are ignored.
        if (schedule instanceof PresenceSimulator)
        {
            mAdapter.replace(PRESENCE_SIMULATOR_ROW_INDEX, schedule);
        }
    }

    @Override
    public void onScheduleClick(Object item)
    {
        // Only the presence simulator row opens a dialog; its edits return through
        // onScheduleChange.
        if (item instanceof PresenceSimulator)
        {
            ScheduleDialogFragment scheduleDialogFragment = ScheduleDialogFragment
                    .instantiate(ScheduleDialogFragment.SCHEDULE_TYPE.PRESENCE_SIMULATOR, (PresenceSimulator) item);
            scheduleDialogFragment.show(getChildFragmentManager(), null);
        }
    }

    @Override
    public void onScheduleToggle(Object schedule)
    {
        DeviceController deviceController = getControllers().get(0);
        if (schedule instanceof PresenceSimulator)
        {
            // The write is sent for every toggle; the analytics event is logged only when the
            // simulator is switched on.
            deviceController.write("presence_simulator", schedule);
            if(((PresenceSimulator) schedule).enabled == true)
            {
                Answers.getInstance().logCustom(new CustomEvent("PlugSchedule").putCustomAttribute("Schedule", "PresenceSimulator"));
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Set the view references
        mRecyclerView = ((RecyclerView) view.findViewById(android.R.id.list));
        mEmptyView = (TextView) view.findViewById(R.id.empty_view);

        // Initialize the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // Set the layout manager
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        // Draws a divider below each visible child, from the left padding to the right padding, as
        // tall as the theme's listDivider drawable. The drawable is looked up on every draw, and
        // with no drawable nothing is drawn.
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
            {
                Context context = getContext();
                TypedArray attrs = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
                Drawable divider = attrs.getDrawable(0);
                attrs.recycle();

                int left = parent.getPaddingLeft();
                int right = parent.getWidth() - parent.getPaddingRight();

                int childCount = parent.getChildCount();
                for (int i = 0; i < childCount; i++)
                {
                    View child = parent.getChildAt(i);

                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    int top = child.getBottom() + params.bottomMargin;
                    int bottom = top + ((divider != null) ? divider.getIntrinsicHeight() : 0);

                    if (divider != null)
                    {
                        divider.setBounds(left, top, right, bottom);
                        divider.draw(c);
                    }
                }
            }
        });

        // The calendar dialog and mesh adapter are wired to each other before the main adapter
        // receives the dialog; meshScheduleAdapter must exist before onRead handles
        // plug_mesh_schedule.
        calendarDialogFragment = CalendarDialogFragment.instantiate();
        meshScheduleAdapter = new SchedulesPlugMeshAdapter(calendarDialogFragment.getCalendarFragment());
        calendarDialogFragment.setMeshScheduleAdapter(meshScheduleAdapter);

        // Initialize the adapter
        mAdapter = new SchedulesPlugAdapter(this, getActivity());
        mAdapter.setCalendarDialogFragment(calendarDialogFragment);
    }
}
