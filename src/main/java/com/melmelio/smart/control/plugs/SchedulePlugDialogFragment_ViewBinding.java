/*
 * Connects the schedule dialog's view fields to an inflated layout: the constructor finds each
 * required view by id, checks its type and stores it in the matching fragment field, and unbind
 * later clears those fields. After unbind the binding keeps no target, so a second unbind throws.
 */
package com.melmelio.smart.control.plugs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class SchedulePlugDialogFragment_ViewBinding implements Unbinder
{
	public SchedulePlugDialogFragment target;

	@UiThread
	public SchedulePlugDialogFragment_ViewBinding(SchedulePlugDialogFragment target, View source)
	{
		this.target = target;

		// findRequiredViewAsType throws, naming the field, when the id is absent or the view has
		// another type, so a layout missing any of these ids cannot be bound.
		target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
		target.mEnable = Utils.findRequiredViewAsType(source, R.id.alarm_switch, "field 'mEnable'", SwitchCompat.class);
		target.mTextStartTime = Utils.findRequiredViewAsType(source, R.id.text_start_time, "field 'mTextStartTime'", TextView.class);
		target.mStartTime = Utils.findRequiredViewAsType(source, R.id.start_time, "field 'mStartTime'", TextView.class);
		target.mTextEndTime = Utils.findRequiredViewAsType(source, R.id.text_end_time, "field 'mTextEndTime'", TextView.class);
		target.mEndTime = Utils.findRequiredViewAsType(source, R.id.end_time, "field 'mEndTime'", TextView.class);
		target.mDay1 = Utils.findRequiredViewAsType(source, R.id.day_1, "field 'mDay1'", TextView.class);
		target.mDay2 = Utils.findRequiredViewAsType(source, R.id.day_2, "field 'mDay2'", TextView.class);
		target.mDay3 = Utils.findRequiredViewAsType(source, R.id.day_3, "field 'mDay3'", TextView.class);
		target.mDay4 = Utils.findRequiredViewAsType(source, R.id.day_4, "field 'mDay4'", TextView.class);
		target.mDay5 = Utils.findRequiredViewAsType(source, R.id.day_5, "field 'mDay5'", TextView.class);
		target.mDay6 = Utils.findRequiredViewAsType(source, R.id.day_6, "field 'mDay6'", TextView.class);
		target.mDay7 = Utils.findRequiredViewAsType(source, R.id.day_7, "field 'mDay7'", TextView.class);
	}

	@Override
	@CallSuper
	public void unbind()
	{
		SchedulePlugDialogFragment target = this.target;
		// Clearing target right after this check makes any later call fail here instead of nulling
		// the fields again.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		// Nulling the fields drops the fragment's references to the destroyed view tree.
		target.mToolbar = null;
		target.mEnable = null;
		target.mTextStartTime = null;
		target.mStartTime = null;
		target.mTextEndTime = null;
		target.mEndTime = null;
		target.mDay1 = null;
		target.mDay2 = null;
		target.mDay3 = null;
		target.mDay4 = null;
		target.mDay5 = null;
		target.mDay6 = null;
		target.mDay7 = null;
	}
}
