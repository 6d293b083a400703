/*
 * Binds TimerDialogFragment's four annotated view fields to their views in the inflated layout and
 * clears them again. The constructor fails if a required view is missing or has the wrong type.
 */
package com.melmelio.smart.control.lights;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.NumberPicker;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class TimerDialogFragment_ViewBinding implements Unbinder {
  public TimerDialogFragment target;

  @UiThread
  public TimerDialogFragment_ViewBinding(TimerDialogFragment target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mEnable = Utils.findRequiredViewAsType(source, R.id.alarm_switch, "field 'mEnable'", SwitchCompat.class);
    target.mPowerState = Utils.findRequiredViewAsType(source, R.id.power_state_switch, "field 'mPowerState'", SwitchCompat.class);
    target.mTimePicker = Utils.findRequiredViewAsType(source, R.id.time_picker, "field 'mTimePicker'", NumberPicker.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TimerDialogFragment target = this.target;
    // Unbinding works once; a second call throws because target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mEnable = null;
    target.mPowerState = null;
    target.mTimePicker = null;
  }
}
