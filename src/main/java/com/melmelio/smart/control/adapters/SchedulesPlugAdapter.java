/*
 * Feeds a RecyclerView with a plug's schedule rows: a presence simulator row and a calendar row at
 * the indices defined by SchedulePlugFragment, where a null entry marks a row not set up yet. A
 * non-null entry is either a PresenceSimulator, shown with its count of on periods and a switch,
 * or a MeshScheduleSet, shown with its active program count and no switch. Clicks and switch
 * changes go to the owning fragment through OnScheduleClickListener. The calendar row instead
 * opens the CalendarDialogFragment set through setCalendarDialogFragment, on the activity's
 * fragment manager.
 */
package com.melmelio.smart.control.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melmelio.core.model.MeshScheduleSet;
import com.melmelio.core.model.schedules.PresenceSimulator;
import com.melmelio.core.model.schedules.Schedule;
import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.lights.CalendarDialogFragment;
import com.melmelio.smart.control.lights.SchedulePlugFragment;

import java.util.ArrayList;
import java.util.Timer;

public class SchedulesPlugAdapter extends RecyclerView.Adapter {

    private Fragment mFragment;
    /**
     * Supplies the fragment manager used to show the calendar dialog.
     */
    private FragmentActivity mActivity;
    /**
     * Must be set through setCalendarDialogFragment before the calendar row is clicked, because
     * the click handler calls show on it.
     */
    private CalendarDialogFragment calendarDialogFragment;

    private boolean  mIsColor;
    private int      mFixedWhite;
    private ArrayList<Object> mItems = new ArrayList();
    private Timer    mTimer;
    /**
     * Chooses between the colour-aware and the plug-only default presence simulator; it stays
     * false until setLightSupported is called.
     */
    boolean isLightSupported;
    public  SchedulesPlugAdapter(Fragment fragment, FragmentActivity mActivity) {
        mFragment = fragment;
        mItems = new ArrayList<>();
        this.mActivity = mActivity;
    }

    public static interface OnScheduleClickListener {
        void onScheduleClick(Object item);
        void onScheduleToggle(Object item);
    }

    /**
     * Counts runs of true slots in the circular array: each false slot followed by a true one
     * opens a run, and an all-true array counts as one run. Example: [T,F,T,T,F] gives 2. The
     * array must not be empty.
     */
    private int getRangesFromSchedule(boolean[] schedule) {
        int count = 0;

        for (int i = 0; i < schedule.length; i++) {
            if (!schedule[i] && schedule[(i+1)%schedule.length]) {
                for (int j = 1; j < schedule.length; j++) {
                    if (schedule[(i+j)%schedule.length] && !schedule[(i+j+1)%schedule.length]) {
                        count++;
                        break;
                    }
                }
            }
        }

        if (count == 0 && schedule[0]) {
            count++;
        }

        return count;
    }

    public void setColorSupported(boolean isColor) {
        mIsColor = isColor;
    }
    public boolean isLightSupported() {
        return isLightSupported;
    }

    public void setFixedWhite(int fixedWhite) {
        mFixedWhite = fixedWhite;
    }

    public void add(Object item) {
        mItems.add(item);
        SchedulesPlugAdapter.this.notifyDataSetChanged();
    }

    /**
     * Replaces in place, keeping the row index that the fragment's row constants refer to.
     */
    public void replace(int pos, Object item) {
        mItems.remove(pos);
        mItems.add(pos, item);
        SchedulesPlugAdapter.this.notifyDataSetChanged();
    }

    public void clear() {
        mItems.clear();
        SchedulesPlugAdapter.this.notifyDataSetChanged();
    }

    public void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }


    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final Object item = mItems.get(position);
        final ViewHolder viewHolder = (ViewHolder)holder;

        if (item == null) {
            //Reserved for presence simulator
            if(position == SchedulePlugFragment.PRESENCE_SIMULATOR_ROW_INDEX) {
                viewHolder.name.setText(R.string.presence_simulator);
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OnScheduleClickListener listener = ((OnScheduleClickListener) mFragment);
                        // A light-capable device gets the colour-aware default built from mIsColor
                        // and mFixedWhite; otherwise the plug default is used.
                        if (isLightSupported) {
                            listener.onScheduleClick(PresenceSimulator.getDefaultPresenceSimulator(mIsColor, mFixedWhite));
                        } else {
                            listener.onScheduleClick(PresenceSimulator.getDefaultPresenceSimulatorForPlug());
                        }
                    }
                });
            } else if (position == SchedulePlugFragment.PROGRAM_ROW_INDEX) {
                viewHolder.name.setText(R.string.calendar);
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        calendarDialogFragment.show(mActivity.getSupportFragmentManager(), null);
                    }
                });
                // The calendar row has nothing to switch, so its switch is hidden.
                viewHolder.enable.setVisibility(View.GONE);
            }

            // The listener is removed before unchecking so that a recycled row does not report a
            // toggle for its previous item.
            viewHolder.enable.setOnCheckedChangeListener(null);
            viewHolder.enable.setChecked(false);
            viewHolder.enable.setEnabled(false);
            viewHolder.detail.setVisibility(View.GONE);
        } else {
            viewHolder.detail.setVisibility(View.VISIBLE);
            // Restored because the calendar row hides the switch, and a recycled holder may still
            // carry that state.
            viewHolder.enable.setVisibility(View.VISIBLE);
            if (item instanceof PresenceSimulator) {
                viewHolder.name.setText(R.string.presence_simulator);
                int count = getRangesFromSchedule(((PresenceSimulator)item).schedule);
                viewHolder.detail.setText(mFragment.getResources().getQuantityString(R.plurals.presence_simulator_detail, count, count));

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((OnScheduleClickListener) mFragment).onScheduleClick(item);
                    }
                });

            } else if (item instanceof MeshScheduleSet) {
                final MeshScheduleSet calendar = ((MeshScheduleSet) item);
                // The calendar is opened through the dialog rather than toggled, so its switch is
                // hidden and the detail shows how many programs are active.
                int progCount = calendar.activeProgramCount();
                viewHolder.name.setText(R.string.program);
                viewHolder.detail.setText(mFragment.getResources().getQuantityString(R.plurals.active_program_count, progCount, progCount));
                viewHolder.enable.setVisibility(View.GONE);
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        calendarDialogFragment.show(mActivity.getSupportFragmentManager(), null);
                    }
                });
            }


            viewHolder.enable.setEnabled(true);

            viewHolder.enable.setOnCheckedChangeListener(null);
            // Only a Schedule carries an enabled flag here; any other item starts unchecked.
            viewHolder.enable.setChecked((item instanceof Schedule? ((Schedule)item).enabled : false));
            viewHolder.enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (item instanceof Schedule) {
                        ((Schedule)item).enabled = b;
                    } else {
                        ((ScheduleTimer)item).enabled = b;
                        if (!b) {
                            ((ScheduleTimer)item).remainingTime = ((ScheduleTimer)item).timeout;
                        }
                    }

                    ((OnScheduleClickListener)mFragment).onScheduleToggle(item);
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated without attaching to the parent, because RecyclerView attaches the row view
        // itself.
        return new ViewHolder(inflater.inflate(R.layout.list_item_schedule, parent, false));
    }

    /**
     * ViewHolder
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        public TextView     name;
        public TextView     detail;
        public SwitchCompat enable;

        public ViewHolder(View itemView) {
            super(itemView);
            name = (TextView)itemView.findViewById(R.id.text_name);
            detail = (TextView)itemView.findViewById(R.id.text_detail);
            enable = (SwitchCompat)itemView.findViewById(R.id.enable);
        }
    }

    public void setLightSupported(boolean isLightSupported) {
        this.isLightSupported = isLightSupported;
    }

    /**
     * Must be called before the calendar row can be clicked, since both calendar click handlers
     * call show on this dialog.
     */
    public void setCalendarDialogFragment(CalendarDialogFragment calendarDialogFragment) {
        this.calendarDialogFragment = calendarDialogFragment;
    }
}
