/*
 * Feeds a RecyclerView with one row per light schedule kind. A null entry stands for a kind not
 * set up yet; a non-null entry is a ScheduleTimer or a Schedule subclass. For null rows the
 * position picks the kind: 0 timer, 1 nightlight, 2 dawn simulator, 3 presence simulator, 4
 * program. Clicking a null row hands a fresh default object to the owning fragment, which must
 * implement OnScheduleClickListener. Set rows show a detail line and a switch whose changes are
 * written into the item and reported through onScheduleToggle, while an enabled timer row drives
 * one shared java.util.Timer that counts the remaining time down on the UI thread until clear or
 * cancelTimer stops it.
 */
package com.melmelio.smart.control.adapters;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melmelio.core.model.schedules.DawnSimulator;
import com.melmelio.core.model.schedules.Nightlight;
import com.melmelio.core.model.schedules.PresenceSimulator;
import com.melmelio.core.model.schedules.Program;
import com.melmelio.core.model.schedules.Schedule;
import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.smart.control.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SchedulesLightAdapter extends RecyclerView.Adapter {
    /**
     * Layout inflated for every row; all rows share a single view type.
     */
    static int LAYOUT_ID = R.layout.list_item_schedule;

    private Fragment mFragment;
    /**
     * Passed with mFixedWhite to the default-object factories when a placeholder row is clicked.
     */
    private boolean  mIsColor;
    private int      mFixedWhite;
    private ArrayList<Object> mItems = new ArrayList();
    /**
     * Only one countdown runs at a time. A cancelled Timer cannot be scheduled again, so each new
     * countdown creates a fresh instance here.
     */
    private Timer    mTimer;

    public SchedulesLightAdapter(Fragment fragment) {
        mFragment = fragment;
        mItems = new ArrayList<>();
    }

    /**
     * The fragment given to the constructor is cast to this interface on every click and toggle,
     * so it must implement it.
     */
    public static interface OnScheduleClickListener {
        void onScheduleClick(Object item);
        void onScheduleToggle(Object item);
    }

    /**
     * Counts runs of consecutive true slots, treating the array as circular so a run may wrap from
     * the last slot to the first. Each false slot followed by a true one opens a run, and the
     * inner loop finds where that run ends. Example: [F,T,T,F,T,F] opens runs at slots 1 and 4,
     * giving 2; [T,F,F,T] wraps into one run, giving 1; all false gives 0. The array must not be
     * empty, because schedule[0] is read.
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

        // An all-true array has no false-to-true edge and would count 0, yet it is one run
        // covering every slot.
        if (count == 0 && schedule[0]) {
            count++;
        }

        return count;
    }

    public void setColorSupported(boolean isColor) {
        mIsColor = isColor;
    }

    public void setFixedWhite(int fixedWhite) {
        mFixedWhite = fixedWhite;
    }

    public void add(Object item) {
        mItems.add(item);
        SchedulesLightAdapter.this.notifyDataSetChanged();
    }

    /**
     * Keeps the position: the old entry is removed and the new one inserted at the same index, so
     * pos must already be a valid index.
     */
    public void replace(int pos, Object item) {
        mItems.remove(pos);
        mItems.add(pos, item);
        SchedulesLightAdapter.this.notifyDataSetChanged();
    }

    /**
     * The countdown is stopped first so it does not go on updating a row whose item is gone.
     */
    public void clear() {
        cancelTimer();
        mItems.clear();
        SchedulesLightAdapter.this.notifyDataSetChanged();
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
        // The cast holds because onCreateViewHolder only ever creates this adapter's ViewHolder.
        final ViewHolder viewHolder = (ViewHolder)holder;

        if (item == null) {
            // An empty row 0 means no timer exists, so any countdown left over from an earlier
            // binding is stopped.
            if (position == 0) {
                cancelTimer();
                viewHolder.name.setText(R.string.timer);
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((OnScheduleClickListener)mFragment).onScheduleClick(ScheduleTimer.getDefaultProgram());
                    }
                });
            } else if (position == 1) {
                viewHolder.name.setText(R.string.nightlight);
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((OnScheduleClickListener)mFragment).onScheduleClick(Nightlight.getDefaultNightlight(mIsColor,mFixedWhite));
                    }
                });

            } else if (position == 2) {
                viewHolder.name.setText(R.string.dawn_simulator);
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((OnScheduleClickListener)mFragment).onScheduleClick(DawnSimulator.getDefaultDawnSimulator(mIsColor,mFixedWhite));
                    }
                });
            } else if (position == 3) {
                viewHolder.name.setText(R.string.presence_simulator);
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((OnScheduleClickListener)mFragment).onScheduleClick(PresenceSimulator.getDefaultPresenceSimulator(mIsColor,mFixedWhite));
                    }
                });

            } else if (position == 4) {
                viewHolder.name.setText(R.string.program);
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((OnScheduleClickListener) mFragment).onScheduleClick(Program.getDefaultProgram(mIsColor, mFixedWhite));
                    }
                });
            }

            // The listener is removed before unchecking so that a recycled row does not report a
            // toggle for the item it showed before. An empty row has nothing to switch, so the
            // switch is disabled and the detail hidden.
            viewHolder.enable.setOnCheckedChangeListener(null);
            viewHolder.enable.setChecked(false);
            viewHolder.enable.setEnabled(false);
            viewHolder.detail.setVisibility(View.GONE);
        } else {
            // Visibility is restored because a recycled row may have hidden the detail while it
            // showed a placeholder.
            viewHolder.detail.setVisibility(View.VISIBLE);
            if (item instanceof ScheduleTimer) {
                viewHolder.name.setText(R.string.timer);
            } else if (item instanceof Nightlight) {
                viewHolder.name.setText(R.string.nightlight);
            } else if (item instanceof DawnSimulator) {
                viewHolder.name.setText(R.string.dawn_simulator);
            } else if (item instanceof PresenceSimulator) {
                viewHolder.name.setText(R.string.presence_simulator);
            } else {
                viewHolder.name.setText(R.string.program);
            }

            if (item instanceof ScheduleTimer) {
                final ScheduleTimer timerItem = (ScheduleTimer)item;
                // remainingTime is in seconds and is shown as whole minutes rounded up; min holds
                // the seconds past the last full minute. Example: 125 gives min 5 and shows 3; 120
                // gives min 0 and shows 2.
                int remaining = timerItem.remainingTime;
                int min = remaining % 60;
                viewHolder.detail.setText(mFragment.getString(R.string.timer_remaining,
                                mFragment.getString(timerItem.turnOn?R.string.turn_on: R.string.turn_off),
                                (min == 0)? (remaining / 60) : ((remaining / 60) + 1)
                        )
                );

                if (timerItem.enabled) {
                    // Without this, rebinding the row would start a second countdown alongside the
                    // first.
                    cancelTimer();
                    mTimer = new Timer();
                    // The first tick is delayed by the leftover seconds, or by a full minute when
                    // there are none, and later ticks repeat every 60 s. With 125 s left, the
                    // first tick comes after 5 s.
                    mTimer.schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    // A TimerTask runs on the Timer's background thread, so model
                                    // and view updates are posted to the UI thread. The fragment
                                    // must still have an activity when a tick fires.
                                    mFragment.getActivity().runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // The first tick drops the odd seconds so that later
                                                // ticks land on whole minutes, each removing 60.
                                                // Example: 125 becomes 120, then 60, then 0.
                                                if ((timerItem.remainingTime % 60) != 0) {
                                                    timerItem.remainingTime -= timerItem.remainingTime % 60;
                                                } else {
                                                    timerItem.remainingTime -= 60;
                                                }

                                                // On reaching zero the timer is switched off and its
                                                // switch unchecked, which fires the row's current
                                                // listener if one is bound. remainingTime is reset
                                                // to the full timeout for the next run before the
                                                // countdown stops.
                                                if (timerItem.remainingTime == 0) {
                                                    timerItem.enabled = false;
                                                    viewHolder.enable.setChecked(false);
                                                    timerItem.remainingTime = timerItem.timeout;
                                                    cancelTimer();
                                                }

                                                int min = timerItem.remainingTime % 60;
                                                // Math.max keeps the shown minute count from going
                                                // below zero.
                                                int realMin = Math.max((min == 0)? (timerItem.remainingTime / 60) : ((timerItem.remainingTime / 60) + 1), 0);
                                                viewHolder.detail.setText(mFragment.getString(R.string.timer_remaining,
                                                                mFragment.getString(timerItem.turnOn ? R.string.turn_on : R.string.turn_off),
                                                                (realMin)
                                                        )
                                                );
                                            }
                                        }
                                    );
                                }
                            },
                            (min == 0)?(60 * 1000):(min * 1000), 60 * 1000
                    );
                } else {
                    // A disabled timer must not keep counting down from an earlier binding.
                    cancelTimer();
                }
            } else if (item instanceof Nightlight) {
                // Hours are shown unpadded and minutes with two digits, so 7:05 is passed as 7 and
                // 05.
                viewHolder.detail.setText(mFragment.getString(R.string.nightlight_detail,
                        String.format(Locale.getDefault(), "%d", ((Nightlight)item).startTime.hourOfDay),
                        String.format(Locale.getDefault(), "%02d", ((Nightlight)item).startTime.minute),
                        String.format(Locale.getDefault(), "%d", ((Nightlight)item).endTime.hourOfDay),
                        String.format(Locale.getDefault(), "%02d", ((Nightlight)item).endTime.minute)
                ));
            } else if (item instanceof DawnSimulator) {
                // With endOn only the start time is shown; otherwise start and end are shown with
                // the nightlight format.
                if (((DawnSimulator)item).endOn) {
                    viewHolder.detail.setText(mFragment.getString(R.string.dawn_simulator_detail,
                            String.format(Locale.getDefault(), "%d", ((DawnSimulator) item).startTime.hourOfDay),
                            String.format(Locale.getDefault(), "%02d", ((DawnSimulator) item).startTime.minute)
                    ));
                } else {
                    viewHolder.detail.setText(mFragment.getString(R.string.nightlight_detail,
                            String.format(Locale.getDefault(), "%d", ((DawnSimulator) item).startTime.hourOfDay),
                            String.format(Locale.getDefault(), "%02d", ((DawnSimulator) item).startTime.minute),
                            String.format(Locale.getDefault(), "%d", ((DawnSimulator) item).endTime.hourOfDay),
                            String.format(Locale.getDefault(), "%02d", ((DawnSimulator) item).endTime.minute)
                    ));
                }
            } else if (item instanceof PresenceSimulator) {
                // The detail line reports how many separate on periods the presence schedule has,
                // and the plural form is picked by that count.
                int count = getRangesFromSchedule(((PresenceSimulator)item).schedule);
                viewHolder.detail.setText(mFragment.getResources().getQuantityString(R.plurals.presence_simulator_detail, count, count));
            } else if (item instanceof Program) {
                viewHolder.detail.setText(mFragment.getString(R.string.program_detail,
                        String.format(Locale.getDefault(), "%d", ((Program)item).startTime.hourOfDay),
                        String.format(Locale.getDefault(), "%02d", ((Program)item).startTime.minute)
                ));
            } else {
                // An item of any other type gets no detail line.
                viewHolder.detail.setVisibility(View.GONE);
            }


            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((OnScheduleClickListener) mFragment).onScheduleClick(item);
                }
            });

            viewHolder.enable.setEnabled(true);

            viewHolder.enable.setOnCheckedChangeListener(null);
            // The old listener is removed before setting the state so that showing the item's
            // saved value is not reported as a user toggle. The conditional cast means every
            // non-null item must be a Schedule or a ScheduleTimer.
            viewHolder.enable.setChecked((item instanceof Schedule? ((Schedule)item).enabled : ((ScheduleTimer)item).enabled));
            viewHolder.enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (item instanceof Schedule) {
                        ((Schedule)item).enabled = b;
                    } else {
                        ((ScheduleTimer)item).enabled = b;
                        // Turning a timer off resets its countdown to the full timeout.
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
        return new ViewHolder(inflater.inflate(LAYOUT_ID, parent, false));
    }

    /**
     * ViewHolder
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        public TextView     name;
        public TextView     detail;
        public SwitchCompat enable;

        /**
         * Looks up the three views once per holder so that binding does not search the layout
         * again.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            name = (TextView)itemView.findViewById(R.id.text_name);
            detail = (TextView)itemView.findViewById(R.id.text_detail);
            enable = (SwitchCompat)itemView.findViewById(R.id.enable);
        }
    }
}
