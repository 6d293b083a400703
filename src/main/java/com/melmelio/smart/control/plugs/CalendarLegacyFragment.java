/*
 * Shows one plug's schedule rules in an expandable list, lets the user edit them in place, and
 * writes the whole list back to the device after edits stop. On connect, the device clock is set
 * and the schedule is requested; onRead stores the returned list in mMapRules under the device
 * uuid and hands that same list object to PlugRuleAdapter. Each rule is a group row (name, on/off
 * times, active switch, repeat summary) with a single child row (weekday toggles, collapse,
 * delete). Every edit changes the shared rule objects and calls startInactivityTimer, which delays
 * the write through mSaveRunnable; onPause writes any save still waiting. The add button is hidden
 * once five rules exist.
 */
package com.melmelio.smart.control.plugs;

import app.feature.CommonHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.AutoActivationRule;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.util.DateUtils;
import com.melmelio.core.util.Hour;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Rule lists are kept per device uuid, but only the first controller's list is shown and saved.
 */
public class CalendarLegacyFragment extends DeviceControlFragment {

    /**
     * Views of the one child row under an expanded rule: collapse and delete buttons plus seven
     * weekday toggles. The holder is stored as the view's tag, and its alarm and groupPosition are
     * overwritten on every bind, so listeners read the rule shown now, not the one the view was
     * created for.
     */
    private static class GroupDetailsViewHolder {
        public AutoActivationRule alarm;

        public int groupPosition;

        public TextView collapseButton;
        public ImageButton deleteButton;

        public TextView day1;
        public TextView day2;
        public TextView day3;
        public TextView day4;
        public TextView day5;
        public TextView day6;
        public TextView day7;
    }

    /**
     * Binds rules to the expandable list and owns the editing logic. mRules is the same list
     * object held in mMapRules, so edits made here are what mSaveRunnable writes.
     */
    private class PlugRuleAdapter extends BaseExpandableListAdapter {

        public LayoutInflater mInflater;
        public Activity mActivity;
        public ExpandableListView mListView;
        public ArrayList<AutoActivationRule> mRules;

        /**
         * Only the last deleted rule is kept for undo; a second delete replaces it, and the first
         * can no longer be restored. -1 means nothing to undo.
         */
        public int mDeletedIndex = -1;
        public AutoActivationRule mDeletedRule;
        /**
         * At most one group is kept expanded; -1 means none. getGroupView, onGroupExpanded,
         * expandGroupSmoothly and the collapse and delete buttons keep this in step with the list.
         */
        public int mLastExpandedPosition = -1;

        public PlugRuleAdapter(Activity activity, ExpandableListView listView) {
            mActivity = activity;
            mListView = listView;
            mInflater = mActivity.getLayoutInflater();
        }

        /**
         * Warns when the on time would not come before the off time. Both Calendars take today's
         * date plus the given hour and minute, and the warning fires when the delay to "on" is not
         * less than the delay to "off".
         */
        public void checkTimeAlarm(int onHourOfDay, int onMinute, int offHourOfDay, int offMinute, boolean hasDay) {
            Calendar onCal = Calendar.getInstance();
            Calendar now = Calendar.getInstance();
            onCal.set(Calendar.HOUR_OF_DAY, onHourOfDay);
            onCal.set(Calendar.MINUTE, onMinute);

            Calendar offCal = Calendar.getInstance();
            offCal.set(Calendar.HOUR_OF_DAY, offHourOfDay);
            offCal.set(Calendar.MINUTE, offMinute);

            // A rule with no repeat days runs once, so a time already past today is moved to
            // tomorrow. Example at 10:00 with on 07:00 and off 23:00: on becomes tomorrow 07:00
            // (21 h ahead), off stays today 23:00 (13 h ahead), 21 h >= 13 h, so the toast shows.
            // With repeat days nothing is moved: on is 3 h in the past and off 13 h ahead, so
            // there is no toast.
            if (!hasDay) {
                if (onCal.getTimeInMillis() < now.getTimeInMillis()) {
                    onCal.add(Calendar.DAY_OF_YEAR, 1);
                }

                if (offCal.getTimeInMillis() < now.getTimeInMillis()) {
                    offCal.add(Calendar.DAY_OF_YEAR, 1);
                }
            }

            long onTime = onCal.getTimeInMillis() - now.getTimeInMillis();
            long offTime = offCal.getTimeInMillis() - now.getTimeInMillis();
            if(onTime >= offTime)
                Toast.makeText(getActivity(), R.string.timer_on_unused, Toast.LENGTH_LONG).show();
        }

        /**
         * Collapses the previously expanded group before expanding this one, keeping a single open
         * group and a single checked item.
         */
        public void expandGroupSmoothly(final int groupPosition) {
            if (mLastExpandedPosition != groupPosition) {
                if (mLastExpandedPosition >= 0) {
                    mListView.collapseGroup(mLastExpandedPosition);
                    mListView.setItemChecked(mLastExpandedPosition, false);
                }

                mListView.expandGroup(groupPosition);
                mListView.setItemChecked(groupPosition, true);
                mLastExpandedPosition = groupPosition;
            }

            // The scroll is posted 200 ms later on the fragment's handler, after the expand has
            // been laid out; onDestroy removes it if still pending.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListView.smoothScrollToPosition(groupPosition);
                }
            }, 200);
        }

        @Override
        public Object getChild(final int groupPosition, final int childPosition) {
            // Each group has one child, and its payload is just the rule name; the child view
            // reads the rule through getGroup instead.
            return mRules != null ? mRules.get(groupPosition).name : null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Example: group 3, child 0 gives id 30. Ids depend on position, which is why
            // hasStableIds returns false.
            return groupPosition * 10 + childPosition;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            final GroupDetailsViewHolder holder;
            // The single child row's toggles are labelled with setDayText and lit from daysOfWeek.
            // day1..day6 use indices 1..6 and day7 uses 0, so Sunday shows last.
            final AutoActivationRule time = (AutoActivationRule) getGroup(groupPosition);

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_alarm_detail, null);
                holder = new GroupDetailsViewHolder();

                holder.collapseButton = (TextView) convertView.findViewById(R.id.collapse);
                holder.deleteButton = (ImageButton) convertView.findViewById(R.id.delete);
                holder.day1 = (TextView) convertView.findViewById(R.id.day_1);
                holder.day2 = (TextView) convertView.findViewById(R.id.day_2);
                holder.day3 = (TextView) convertView.findViewById(R.id.day_3);
                holder.day4 = (TextView) convertView.findViewById(R.id.day_4);
                holder.day5 = (TextView) convertView.findViewById(R.id.day_5);
                holder.day6 = (TextView) convertView.findViewById(R.id.day_6);
                holder.day7 = (TextView) convertView.findViewById(R.id.day_7);

                convertView.setTag(holder);
            } else {
                holder = (GroupDetailsViewHolder) convertView.getTag();
            }

            // Refreshed on every bind because recycled views keep the holder of an earlier
            // position.
            holder.alarm = time;
            holder.groupPosition = groupPosition;
            // day indexes follow daysOfWeek: 0 is Sunday, 1..6 are Monday..Saturday
            CommonHelper.setDayText(CalendarLegacyFragment.this, 1, 0, 1, holder.day1);
            holder.day1.setActivated(isRepeat(time, 1));
            CommonHelper.setDayText(CalendarLegacyFragment.this, 2, 0, 1, holder.day2);
            holder.day2.setActivated(isRepeat(time, 2));
            CommonHelper.setDayText(CalendarLegacyFragment.this, 3, 0, 1, holder.day3);
            holder.day3.setActivated(isRepeat(time, 3));
            CommonHelper.setDayText(CalendarLegacyFragment.this, 4, 0, 1, holder.day4);
            holder.day4.setActivated(isRepeat(time, 4));
            CommonHelper.setDayText(CalendarLegacyFragment.this, 5, 0, 1, holder.day5);
            holder.day5.setActivated(isRepeat(time, 5));
            CommonHelper.setDayText(CalendarLegacyFragment.this, 6, 0, 1, holder.day6);
            holder.day6.setActivated(isRepeat(time, 6));
            CommonHelper.setDayText(CalendarLegacyFragment.this, 0, 0, 1, holder.day7);
            holder.day7.setActivated(isRepeat(time, 0));

            // Listeners are set again on every bind; the delete handler removes them, and this
            // call puts them back.
            setGroupDetailsListeners(holder);
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Always one child, the detail row, whatever the rule holds.
            return 1;
        }

        @Override
        public Object getGroup(final int groupPosition) {
            return mRules != null ? mRules.get(groupPosition) : null;
        }

        @Override
        public int getGroupCount() {
            // With no list loaded yet the list is empty, and the empty view set in
            // onActivityCreated is shown.
            return mRules != null ? mRules.size() : 0;
        }

        @Override
        public long getGroupId(final int groupPosition) {
            return groupPosition;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            final GroupViewHolder holder;
            // Group row: name label, active switch, repeat summary and the on/off time texts. A
            // missing hourOn or hourOff hides its value text.
            final AutoActivationRule time = (AutoActivationRule) getGroup(groupPosition);

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_alarm_plug, null);
                holder = new GroupViewHolder();
                holder.alarmLabel = (TextView) convertView.findViewById(R.id.alarm_name_label);
                holder.powerOnControl = (TextView) convertView.findViewById(R.id.control_pwr_on);
                holder.powerOnValue = (TextView) convertView.findViewById(R.id.val_power_on);
                holder.powerOffControl = (TextView) convertView.findViewById(R.id.control_pwr_off);
                holder.powerOffValue = (TextView) convertView.findViewById(R.id.val_power_off);
                holder.alarmSwitch = (SwitchCompat) convertView.findViewById(R.id.alarm_switch);
                holder.repeterInfo = (TextView) convertView.findViewById(R.id.repeter);
                holder.repeterLine = (RelativeLayout) convertView.findViewById(R.id.repeter_line);

                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }

            holder.alarm = time;
            holder.groupPosition = groupPosition;
            holder.alarmLabel.setText(time.name);
            holder.alarmSwitch.setChecked(time.active);
            holder.repeterInfo.setText(weekRepeat(time));

            holder.powerOnValue.setVisibility(View.VISIBLE);
            if (holder.alarm.hourOn != null)
                holder.powerOnValue.setText(showHour(time, true));
            else
                holder.powerOnValue.setVisibility(View.GONE);
            holder.powerOffValue.setVisibility(View.VISIBLE);
            if (holder.alarm.hourOff != null)
                holder.powerOffValue.setText(showHour(time, false));
            else
                holder.powerOffValue.setVisibility(View.GONE);

            // While a group is expanded its repeat summary is hidden, because the child row shows
            // the day toggles instead. Binding an expanded group also records it as the open one.
            holder.repeterLine.setVisibility(View.VISIBLE);
            if (isExpanded) {
                mLastExpandedPosition = groupPosition;
                holder.repeterLine.setVisibility(View.GONE);
            }
            // Listeners are attached after setChecked above, so reflecting the stored state does
            // not run this bind's switch listener.
            setGroupListeners(holder);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // False because ids are list positions, which shift when a rule is deleted or
            // restored.
            return false;
        }

        @Override
        public boolean isChildSelectable(final int groupPosition, final int childPosition) {
            return false;
        }

        /**
         * True when any weekday is set; checkTimeAlarm takes this as hasDay to decide whether past
         * times move to tomorrow.
         */
        public boolean isRecursive(AutoActivationRule time) {
            for (boolean trigger : time.daysOfWeek)
                if (trigger)
                    return true;
            return false;
        }

        public boolean isRepeat(AutoActivationRule time, int day) {
            return time.daysOfWeek[day];
        }

        public int onAdd() {
            // A new rule uses the schedule string as its name, on 07:00, off 23:00, no repeat
            // days, and is inactive.
            AutoActivationRule time = new AutoActivationRule(getActivity().getResources().getString(R.string.schedule),new Hour(DEFAULT_ON_HOUR,DEFAULT_ON_MIN),new Hour(DEFAULT_OFF_HOUR,DEFAULT_OFF_MIN),new boolean[]{false,false,false,false,false,false,false},false);
            // When no schedule has been read yet, the new list is registered in mMapRules so
            // mSaveRunnable finds it.
            if (mRules == null) {
                mRules = new ArrayList<AutoActivationRule>();
                mMapRules.put(getControllers().get(0).getDevice().uuid,mRules);
            }
            mRules.add(time);
            notifyDataSetChanged();
            // The new rule is expanded and scrolled to, and a save is scheduled.
            expandGroupSmoothly(mRules.size() - 1);
            startInactivityTimer();
            // Returns the count after adding; callers hide the add button at 5. Example: 4 rules,
            // add, returns 5, and 5 < 5 is false, so the button is hidden.
            return mRules.size();
        }

        @Override
        public void onGroupCollapsed(final int groupPosition) {
            super.onGroupCollapsed(groupPosition);
            // Keeps the checked highlight in step with the expanded state.
            mListView.setItemChecked(groupPosition, false);
        }

        @Override
        public void onGroupExpanded(final int groupPosition) {
            // Expanding from the list's own click goes through here, so the one-open-group rule
            // holds for taps as well as for expandGroupSmoothly.
            if (groupPosition != mLastExpandedPosition) {
                if (mLastExpandedPosition >= 0) {
                    mListView.collapseGroup(mLastExpandedPosition);
                    mListView.setItemChecked(mLastExpandedPosition, false);
                }
            }
            super.onGroupExpanded(groupPosition);
            mListView.setItemChecked(groupPosition, true);
            mLastExpandedPosition = groupPosition;
        }

        /**
         * Puts the last deleted rule back at its old index and expands it. Returns the new count,
         * or 0 when nothing was pending; either way the caller compares it with 5.
         */
        public int onUndo() {
            if (mDeletedIndex != -1) {
                mRules.add(mDeletedIndex, mDeletedRule);
                notifyDataSetChanged();
                expandGroupSmoothly(mDeletedIndex);
                mDeletedIndex = -1;
                mDeletedRule = null;
               startInactivityTimer();
                return mRules.size();
            }
            return 0;
        }

        /**
         * Detaches the row's click handlers so a second tap before the rebind cannot act on the
         * holder's old position, which after the removal points at another rule or past the end.
         */
        private void removeGroupDetailsListeners(GroupDetailsViewHolder holder) {
            holder.collapseButton.setOnClickListener(null);
            holder.deleteButton.setOnClickListener(null);

            holder.day1.setOnClickListener(null);
            holder.day2.setOnClickListener(null);
            holder.day3.setOnClickListener(null);
            holder.day4.setOnClickListener(null);
            holder.day5.setOnClickListener(null);
            holder.day6.setOnClickListener(null);
            holder.day7.setOnClickListener(null);
        }

        /**
         * Row actions: collapse, delete with undo, and the seven weekday toggles.
         */
        private void setGroupDetailsListeners(final GroupDetailsViewHolder holder) {

            holder.collapseButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clearing the open position lets the next expand skip collapsing a group that
                    // is already closed.
                    mListView.collapseGroup(holder.groupPosition);
                    mLastExpandedPosition = -1;
                }
            });

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The last position disappears from the list, so its checked state is cleared
                    // before removal.
                    if (holder.groupPosition == mRules.size() - 1) {
                        mListView.setItemChecked(holder.groupPosition, false);
                    }

                    removeGroupDetailsListeners(holder);

                    mDeletedRule = mRules.remove(holder.groupPosition);
                    mDeletedIndex = holder.groupPosition;
                    mLastExpandedPosition = -1;

                    // Undo goes through mRuleAdapter, which is this adapter, and resets the add
                    // button with the same limit of 5 used when adding.
                    Snackbar.make(mListView, R.string.deleted, Snackbar.LENGTH_SHORT).setAction(R.string.undo, new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            if (mRuleAdapter.onUndo()<5) {
                                mAddButton.setVisibility(View.VISIBLE);
                                mAddButton.setActivated(true);
                            } else mAddButton.setVisibility(View.GONE);
                        }
                    }).show();

                    // A delete always leaves fewer than the limit, so the add button is shown
                    // again.
                    mAddButton.setVisibility(View.VISIBLE);
                    mAddButton.setActivated(true);
                    notifyDataSetChanged();
                    // When the removed rule was last, the new last rule is expanded. Example: 3
                    // rules, delete index 2, size becomes 2, which equals the position, so index 1
                    // is expanded.
                    if (holder.groupPosition == mRules.size()) {
                        expandGroupSmoothly(mRules.size() - 1);
                    }
                   startInactivityTimer();
                }
            });

            // Each toggle flips one daysOfWeek entry. A view's activated state mirrors the stored
            // flag from the last bind, so its inverse is the new value.
            class DayClickListener implements View.OnClickListener {

                public int dayIndex;

                public DayClickListener(int dayIndex) {
                    this.dayIndex = dayIndex;
                }

                @Override
                public void onClick(View v) {

                    PlugRuleAdapter.this.setRepeat(holder.alarm, this.dayIndex, !v.isActivated());

                    AutoActivationRule alarm = holder.alarm;
                    // Changing repeat days can change whether past times move to tomorrow, so the
                    // on/off check runs again when both times are set.
                    if (alarm.hourOn != null && alarm.hourOff != null)
                        checkTimeAlarm(alarm.hourOn.hourOfDay, alarm.hourOn.minute, alarm.hourOff.hourOfDay, alarm.hourOff.minute, isRecursive(alarm));
                    notifyDataSetChanged();
                   startInactivityTimer();
                }
            }

            // Same index mapping as the labels: the seventh view is Sunday, index 0.
            holder.day1.setOnClickListener(new DayClickListener(1));
            holder.day2.setOnClickListener(new DayClickListener(2));
            holder.day3.setOnClickListener(new DayClickListener(3));
            holder.day4.setOnClickListener(new DayClickListener(4));
            holder.day5.setOnClickListener(new DayClickListener(5));
            holder.day6.setOnClickListener(new DayClickListener(6));
            holder.day7.setOnClickListener(new DayClickListener(0));
        }

        /**
         * Group-row actions: time pickers for on and off, the active switch and renaming. Each
         * handler changes holder.alarm in place and schedules a save.
         */
        private void setGroupListeners(final GroupViewHolder holder) {

            // hourOfDay and minute of -1 mean the picker returned no time; any other value is
            // stored, creating the Hour when missing and otherwise updating the existing one in
            // place.
            final TimePickerDialog.OnTimeSetListener timeOnSetListener = new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute) {
                    if (hourOfDay != -1 && minute != -1) {
                        if (holder.alarm.hourOn == null) {
                            holder.alarm.hourOn = new Hour(hourOfDay, minute);
                        } else {
                            holder.alarm.hourOn.hourOfDay = hourOfDay;
                            holder.alarm.hourOn.minute = minute;
                        }
                        holder.powerOnValue.setText(showHour(holder.alarm, true));
                        holder.powerOnValue.setVisibility(View.VISIBLE);
                        AutoActivationRule alarm = holder.alarm;
                        if (alarm.hourOff != null)
                            checkTimeAlarm(hourOfDay, minute, alarm.hourOff.hourOfDay, alarm.hourOff.minute, isRecursive(alarm));
                    } else {
                        // A rule must keep at least one time. Clearing "on" while "off" is also
                        // unset resets "on" to 07:00; when "off" is set, "on" is removed and its
                        // label returns to the add prompt.
                        if (holder.alarm.hourOff == null) {
                            if (holder.alarm.hourOn == null) {
                                holder.alarm.hourOn = new Hour(DEFAULT_ON_HOUR, DEFAULT_ON_MIN);
                            } else {
                                holder.alarm.hourOn.hourOfDay = DEFAULT_ON_HOUR;
                                holder.alarm.hourOn.minute = DEFAULT_ON_MIN;
                            }
                            holder.powerOnValue.setText(showHour(holder.alarm, true));
                        } else {
                            if (holder.alarm.hourOn != null) holder.alarm.hourOn = null;
                            holder.powerOnValue.setVisibility(View.GONE);
                            holder.powerOnControl.setText(mActivity.getResources().getString(R.string.plug_add_power_on));
                        }
                    }
                   startInactivityTimer();
                }
            };

            final View.OnClickListener powerOnClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A missing time opens the picker with -1 for both values, the same marker the
                    // set listeners treat as no time.
                    int hourOfDay = holder.alarm.hourOn == null ? -1 : holder.alarm.hourOn.hourOfDay;
                    int minute = holder.alarm.hourOn == null ? -1 : holder.alarm.hourOn.minute;
                    TimePickerDialog dialog = new TimePickerDialog(mActivity, timeOnSetListener, hourOfDay, minute);
                    dialog.show();
                }
            };

            // Mirror of the on-time listener for the off time. Setting a value also restores the
            // off label, which clearing replaced with the add prompt.
            final TimePickerDialog.OnTimeSetListener timeOffSetListener = new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute) {
                    if (hourOfDay != -1 && minute != -1) {
                        holder.powerOffControl.setText(mActivity.getResources().getString(R.string.plug_power_off_label));

                        if (holder.alarm.hourOff == null) {
                            holder.alarm.hourOff = new Hour(hourOfDay, minute);
                        } else {
                            holder.alarm.hourOff.hourOfDay = hourOfDay;
                            holder.alarm.hourOff.minute = minute;
                        }
                        holder.powerOffValue.setText(showHour(holder.alarm, false));
                        holder.powerOffValue.setVisibility(View.VISIBLE);
                        AutoActivationRule alarm = holder.alarm;
                        if (alarm.hourOn != null)
                            checkTimeAlarm(alarm.hourOn.hourOfDay, alarm.hourOn.minute, hourOfDay, minute, isRecursive(alarm));
                    } else {
                        // As with "on": clearing "off" while "on" is unset resets "off" to 23:00,
                        // so a rule is never left without both times.
                        if (holder.alarm.hourOn == null) {
                            if (holder.alarm.hourOff == null) {
                                holder.alarm.hourOff = new Hour(DEFAULT_OFF_HOUR, DEFAULT_OFF_MIN);
                            } else {
                                holder.alarm.hourOff.hourOfDay = DEFAULT_OFF_HOUR;
                                holder.alarm.hourOff.minute = DEFAULT_OFF_MIN;
                            }
                            holder.powerOffValue.setText(showHour(holder.alarm, false));
                        } else {
                            if (holder.alarm.hourOff != null) holder.alarm.hourOff = null;
                            holder.powerOffValue.setVisibility(View.GONE);
                            holder.powerOffControl.setText(mActivity.getResources().getString(R.string.plug_add_power_off));
                        }
                    }
                   startInactivityTimer();
                }
            };

            final View.OnClickListener powerOffClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int hourOfDay = holder.alarm.hourOff == null ? -1 : holder.alarm.hourOff.hourOfDay;
                    int minute = holder.alarm.hourOff == null ? -1 : holder.alarm.hourOff.minute;
                    TimePickerDialog dialog = new TimePickerDialog(mActivity, timeOffSetListener, hourOfDay, minute);
                    dialog.show();
                }
            };

            // The label and the value text open the same picker, so the value can be tapped once a
            // time is shown.
            holder.powerOnControl.setOnClickListener(powerOnClickListener);
            holder.powerOnValue.setOnClickListener(powerOnClickListener);
            holder.powerOffControl.setOnClickListener(powerOffClickListener);
            holder.powerOffValue.setOnClickListener(powerOffClickListener);

            // Only the rule's active flag changes; the write happens through the delayed save.
            holder.alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    holder.alarm.active = isChecked;
                   startInactivityTimer();
                }
            });

            // Renaming opens a dialog prefilled with the current label; only OK applies the text.
            holder.alarmLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View dialogView = View.inflate(mActivity, R.layout.edit_alarm, null);
                    final EditText input = (EditText) dialogView.findViewById(R.id.input);
                    input.setText(holder.alarmLabel.getText());
                    new AlertDialog.Builder(mActivity)
                            .setView(dialogView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The rule name and the label are both updated, so the row
                                    // stays right without a rebind.
                                    holder.alarm.name = input.getText().toString();
                                    holder.alarmLabel.setText(input.getText());

                                    ((InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);
                                   startInactivityTimer();
                                }
                            })
                            .show();
                }
            });

        }

        public void setRepeat(AutoActivationRule time, int day, boolean value) {
            time.daysOfWeek[day] = value;
        }

        /**
         * Takes the list by reference; later edits change that same list, which the map also
         * holds.
         */
        public void setRules(ArrayList<AutoActivationRule> rules) {
            this.mRules = rules;
            notifyDataSetChanged();
        }

        /**
         * Gives "" when the chosen time is missing. Otherwise it builds hour:minute, putting "0"
         * before an hour or a minute below 10; example: 7 and 5 give "07:05".
         */
        public String showHour(AutoActivationRule time, boolean isOn) {
            String hour = "";
            if ((isOn && time.hourOn != null) || (!isOn && time.hourOff != null)) {
                int hourOfDay = isOn ? time.hourOn.hourOfDay : time.hourOff.hourOfDay;
                int minute = isOn ? time.hourOn.minute : time.hourOff.minute;

                StringBuilder builder;
                builder = CommonHelper.startBuilder(hourOfDay < 10 ? "0" : "").append(
                        hourOfDay);
                builder = CommonHelper.concatToBuilder(builder.toString(), ":").append(
                        minute < 10 ? CommonHelper.concatInt("0", minute) : CommonHelper.concatInt("", minute));
                hour = builder.toString();
            }
            return hour;
        }

        /**
         * Builds the repeat summary in Monday-to-Saturday order with Sunday last, then trims the
         * trailing ", ". Example: days 1 and 0 set give the names of days 1 and 0 joined by ", ".
         * None set gives the no_repetition text, all seven give the everyday text.
         */
        public String weekRepeat(AutoActivationRule time) {
            int countRepeatedDays = 0;
            String weekRepeat = "";
            // Starts at 1 so Sunday, index 0, is added after the loop.
            for (int i = 1; i < time.daysOfWeek.length; i++) {
                if (time.daysOfWeek[i]) {
                    weekRepeat = CommonHelper.startBuilder(weekRepeat).append(DateUtils.weekDay(getContext(), i)).append(", ").toString();
                    countRepeatedDays++;
                }
            }
            if (time.daysOfWeek[0]) {
                weekRepeat = CommonHelper.startBuilder(weekRepeat).append(DateUtils.weekDay(getContext(), 0)).append(", ").toString();
                countRepeatedDays++;
            }
            if (countRepeatedDays == 0)
                weekRepeat = getContext().getString(R.string.no_repetition);
            else if (countRepeatedDays == 7)
                weekRepeat = getContext().getString(R.string.everyday);
            else if (weekRepeat.length() > 2)
                weekRepeat = weekRepeat.substring(0, weekRepeat.length() - 2);
            return weekRepeat;
        }
    }

    /**
     * Views of a rule's group row, stored as the view's tag. The rule and position are overwritten
     * on each bind, for the same reason as the detail holder.
     */
    private static class GroupViewHolder {

        public AutoActivationRule alarm;

        public int groupPosition;

        public TextView alarmLabel;
        public TextView powerOnControl;
        public TextView powerOnValue;
        public TextView powerOffControl;
        public TextView powerOffValue;
        public SwitchCompat alarmSwitch;
        public TextView repeterInfo;
        public RelativeLayout repeterLine;

    }

    /**
     * Layout inflated by onCreateView.
     */
    public static int LAYOUT_ID = R.layout.fragment_calendar;

    /**
     * Default times for new rules or a cleared time: on at 07:00, off at 0x17, that is 23:00.
     */
    public final byte DEFAULT_ON_HOUR = 0x07;
    public final byte DEFAULT_ON_MIN = 0x00;
    public final byte DEFAULT_OFF_HOUR = 0x17;
    public final byte DEFAULT_OFF_MIN = 0x00;
    /**
     * Rule lists per device uuid. The adapter edits the list stored here, and mSaveRunnable writes
     * it.
     */
    public Map<String, ArrayList<AutoActivationRule>> mMapRules = new HashMap<String, ArrayList<AutoActivationRule>>();
    /**
     * Main-thread handler for both the delayed save and the delayed scroll.
     */
    public final Handler mHandler = new Handler();

    /**
     * Edit-free pause in ms before a save is written. Example: edits at 0 ms and 300 ms give a
     * single write at 800 ms.
     */
    public static final int SAVE_DELAY = 500;

    /**
     * True from startInactivityTimer until mSaveRunnable runs; onPause checks it to write an
     * unsent save at once.
     */
    private boolean mSavePending;

    /**
     * Writes the first controller's whole rule list as "plug_schedule"; for a group item, or when
     * no list exists, nothing is written.
     */
    public Runnable mSaveRunnable = new Runnable() {
        @Override
        public void run() {
            mSavePending = false;
            if (getItem() instanceof DeviceItem) {
                DeviceController controller = getControllers().get(0);
                ArrayList<AutoActivationRule> rules = mMapRules.get(controller.getDevice().uuid);

                if (rules != null) controller.write("plug_schedule", rules);
            }
        }
    };

    public PlugRuleAdapter mRuleAdapter;

    public View mAddButton;
    public View mDeviceView;
    public View mEmptyView;
    public TextView mEmpty;
    public ExpandableListView mListView;
    public TextView mGroupView;


    /**
     * Only requests the schedule; the list arrives later through onRead.
     */
    private void getRuleData(DeviceController controller) {
        controller.read("plug_schedule");
    }

    /**
     * The views found in onViewCreated, which runs first, are wired here and the adapter is
     * created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TypedValue value = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.colorAccent, value, true);

        // Tints the add button with the theme's accent color.
        mAddButton.getBackground().setColorFilter(value.data, PorterDuff.Mode.MULTIPLY);

        mRuleAdapter = new PlugRuleAdapter(getActivity(), mListView);
        mListView.setAdapter(mRuleAdapter);

        mListView.setEmptyView(mEmptyView);
        mEmpty.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_empty_schedules, 0, 0);
        mAddButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The add button disappears once five rules exist; see onAdd.
                if (mRuleAdapter.onAdd() < 5) {
                    mAddButton.setVisibility(View.VISIBLE);
                    mAddButton.setActivated(true);
                } else mAddButton.setVisibility(View.GONE);

            }
        });


        // A group item shows only the group view: no list and no add button.
        if (getItem().isGroup()) {
            mDeviceView.setVisibility(View.GONE);
            mGroupView.setVisibility(View.VISIBLE);
            mGroupView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_empty_schedules, 0, 0);
        } else {
            mGroupView.setVisibility(View.GONE);
            mDeviceView.setVisibility(View.VISIBLE);

            DeviceController firstDevice = getControllers().get(0);
            int listSize = 0;
            // A list read before the adapter existed was kept in mMapRules by onRead and is shown
            // here.
            if (getItem() instanceof DeviceItem && getControllers().get(0).getDevice().uuid.equals(firstDevice.getDevice().uuid)) {
                ArrayList<AutoActivationRule> rules = mMapRules.get(firstDevice.getDevice().uuid);
                if (rules != null) {
                    listSize = rules.size();
                    mRuleAdapter.setRules(rules);
                }
            }
            // Same limit of 5 as onAdd, so a loaded list that is already full hides the add
            // button.
            if (listSize < 5) {
                mAddButton.setActivated(true);
                mAddButton.setVisibility(View.VISIBLE);
            } else mAddButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the current time to the device, then asks for the schedule.
     */
    @Override
    public void onConnected(DeviceController controller) {
        controller.write("time", System.currentTimeMillis());
        getRuleData(controller);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LAYOUT_ID, container, false);
    }

    @Override
    public void onPause() {
        // A save still waiting for its delay is written now, while the controller is still
        // connected: DeviceControlActivity.onPause disconnects only after its fragments pause.
        if (mSavePending) {
            mHandler.removeCallbacks(mSaveRunnable);
            mSaveRunnable.run();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending scroll; a pending save was already written in onPause.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Nothing to do when the MTU changes.
     */
    @Override
    public void onMtuChanged(int mtu, int status) {

    }

    /**
     * Only "plug_schedule" is handled, and objects[0] is taken to be the rule list. The list is
     * always stored in the map, so a read that arrives before onActivityCreated is picked up
     * there.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onRead(DeviceController controller, String property, Object... objects) {
        if (property.equals("plug_schedule")) {
            ArrayList<AutoActivationRule> rules = (ArrayList<AutoActivationRule>) objects[0];
            mMapRules.put(controller.getDevice().uuid,rules);
            int listSize;

            // When the adapter exists the list is shown at once and the add button follows the
            // limit of 5.
            if (getItem() instanceof DeviceItem && mRuleAdapter != null) {
                listSize = rules.size();
                mRuleAdapter.setRules(rules);

                if (listSize < 5) {
                    mAddButton.setActivated(true);
                    mAddButton.setVisibility(View.VISIBLE);
                } else mAddButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the views used by onActivityCreated, which runs after this.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mListView = (ExpandableListView) view.findViewById(android.R.id.list);
        mEmptyView = view.findViewById(android.R.id.empty);
        mEmpty = (TextView) view.findViewById(R.id.no_schedules);
        mDeviceView = view.findViewById(R.id.device_view);
        mGroupView = (TextView) view.findViewById(R.id.group_view);
        mAddButton = view.findViewById(R.id.fab_add_rule);
    }

    /**
     * Delays the save: each call cancels the waiting write and posts a new one SAVE_DELAY ms
     * later, so a burst of edits gives one write of the final state.
     */
    public void startInactivityTimer() {
        mHandler.removeCallbacks(mSaveRunnable);
        mSavePending = true;
        mHandler.postDelayed(mSaveRunnable, SAVE_DELAY);
    }
}
