/*
 * Shows a list of plug schedules in a RecyclerView, one row layout per item, with on and off
 * times, a weekday summary and an enable switch. The list holds plain Objects: only PlugSchedule
 * items get their texts filled and a click listener, though every row gets the switch listeners.
 * Row clicks and user switch toggles are passed to the hosting fragment, which is cast to
 * OnScheduleClickListener, so the fragment must implement it. add, replace and clear change mItems
 * and then call notifyDataSetChanged.
 */
package com.melmelio.smart.control.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melmelio.core.model.schedules.PlugSchedule;
import com.melmelio.core.util.DateUtils;
import com.melmelio.smart.control.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;

public class SchedulesPlugMeshAdapter extends RecyclerView.Adapter {

	/**
	 * Every row is inflated from this single layout, since there is only one view type.
	 */
	static public int LAYOUT_ID = R.layout.list_item_schedule_plug;

	public Timer mTimer;

	public ArrayList<Object> mItems = new ArrayList<>();

	public Fragment mFragment;

	public SchedulesPlugMeshAdapter(Fragment pFragment) {
		this.mFragment = pFragment;
		mItems = new ArrayList<>();
	}


	private class ViewHolder extends RecyclerView.ViewHolder {

		public TextView startTimeText;
		public TextView stopTimeText;

		public TextView detail;

		public SwitchCompat enable;
		/**
		 * Set only by a real touch on the switch, so the checked-change listener can tell a user
		 * toggle from the setChecked call made while binding.
		 */
		public Boolean isSwitchTouched = false;

        public ViewHolder(View pView) {
			super(pView);
            startTimeText = (TextView) pView.findViewById(R.id.turn_on_time);
            stopTimeText = (TextView) pView.findViewById(R.id.turn_off_time);
			detail = (TextView) pView.findViewById(R.id.text_detail);
			enable = (SwitchCompat) pView.findViewById(R.id.enable);
		}
	}

	/**
	 * Appends to the end and refreshes the whole list.
	 */
	public void add(Object pItem) {
		mItems.add(pItem);
		notifyDataSetChanged();
	}

	public void cancelTimer(){
		if (mTimer != null){
			mTimer.cancel();
		}
	}

	public void clear() {
		mItems.clear();
		notifyDataSetChanged();
	}

	public Object getItem(int pPosition) {
		return mItems.get(pPosition);
	}

	@Override
	public int getItemCount() {
		return mItems.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder pHolder, int pPosition) {
		final Object item = mItems.get(pPosition);
		final ViewHolder viewHolder = (ViewHolder) pHolder;

		viewHolder.detail.setVisibility(View.VISIBLE);

		final PlugSchedule schedule = item instanceof PlugSchedule ? (PlugSchedule) item : null;
		if (schedule != null) {
            // A time shows only when it exists and its flag is on; hour 7, minute 5 gives "7:05",
            // because the hour is unpadded and the minute is padded to two digits.
            if (null != schedule.startTime && schedule.startOn) {
                String hourString = String.format(Locale.getDefault(), "%d", schedule.startTime.hourOfDay);
                String minuteString = String.format(Locale.getDefault(), "%02d", schedule.startTime.minute);
                viewHolder.startTimeText.setText(hourString + ":" + minuteString);
                schedule.startOn = true;
			} else {
                viewHolder.startTimeText.setText(mFragment.getString(R.string.dawn_simulator_never));
			}

            if (null != schedule.stopTime && schedule.stopOn) {
                String hourString = String.format(Locale.getDefault(), "%d", schedule.stopTime.hourOfDay);
                String minuteString = String.format(Locale.getDefault(), "%02d", schedule.stopTime.minute);
                viewHolder.stopTimeText.setText(hourString + ":" + minuteString);
                schedule.stopOn = true;
            } else {
                viewHolder.stopTimeText.setText(mFragment.getString(R.string.dawn_simulator_never));
            }

			viewHolder.detail.setText(weekRepeat(schedule));

			// Cleared before setChecked because the listener from an earlier bind of this recycled
			// holder is still attached, and with the flag false it will not report this change as
			// a toggle.
			viewHolder.isSwitchTouched = false;
			viewHolder.enable.setChecked(schedule.enabled);
		}

		// The listener's onScheduleClick casts to PlugSchedule (CalendarFragment), so another row,
		// such as the timer at position 7, gets no click listener rather than a stale one.
		viewHolder.itemView.setOnClickListener(schedule == null ? null : new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				((OnScheduleClickListener) mFragment).onScheduleClick(item);
			}
		});

		viewHolder.enable.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				viewHolder.isSwitchTouched = true;
				// Returning false lets the switch still handle the touch and flip its state.
				return false;
			}
		});

		viewHolder.enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Consumes the flag so that each touch forwards at most one change; the model's
				// enabled field is updated before the fragment is told.
				if (viewHolder.isSwitchTouched){
					viewHolder.isSwitchTouched = false;
					if (item instanceof PlugSchedule) {
						((PlugSchedule) item).enabled = isChecked;
					}
					((OnScheduleClickListener) mFragment).onScheduleToggle(item, isChecked);
				}
			}
		});


	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup pParent, int pViewType) {
		Context context = pParent.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);

		return new ViewHolder(inflater.inflate(LAYOUT_ID, pParent, false));
	}

	/**
	 * The index must be within 0 to size-1, or remove throws IndexOutOfBoundsException.
	 */
	public void replace(int pIndex, Object pItem) {
		mItems.remove(pIndex);
		mItems.add(pIndex, pItem);
		notifyDataSetChanged();
	}

	/**
	 * Builds a comma-separated list of day names, walking indices 1 onward first and appending
	 * index 0 last. For example, with only days 1 and 3 set, the text is "A, C, " and the trailing
	 * two characters are then cut off. No days gives the no-repetition string, and a counter of 7
	 * gives the everyday string.
	 */
	public String weekRepeat(PlugSchedule pSchedule) {
		String result = "";
		int counter = 0;
		for(int i=1;i < pSchedule.daysOfWeek.length;i++) {
			if (pSchedule.daysOfWeek[i]) {
				result = new StringBuilder().append(result)
						.append(DateUtils.weekDay(mFragment.getContext(), i))
						.append(", ")
						.toString();
				++counter;
			}
		}
		if (pSchedule.daysOfWeek[0]) {
			result = new StringBuilder().append(result).append(DateUtils.weekDay(mFragment.getContext(), 0))
					.append(", ")
					.toString();
			++counter;
		}
		if (result.isEmpty()) {
			result = mFragment.getString(R.string.no_repetition);
		} else if (counter == 7) {
			result = mFragment.getString(R.string.everyday);
		} else if (result.length() > 2) {
			result = result.substring(0, result.length() - 2);
		}
		return result;
	}

	/**
	 * Implemented by the fragment passed to the constructor; the casts in the row listeners fail
	 * if it does not implement this interface.
	 */
	public interface OnScheduleClickListener {
		void onScheduleClick(Object pSchedule);
		void onScheduleToggle(Object pSchedule, boolean pChecked);
	}
}
