/*
 * Binds the power-state floating action button of DeviceSettingsActivity to its field and clears
 * that field again on unbind.
 */
package com.melmelio.smart.control;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class DeviceSettingsActivity_ViewBinding implements Unbinder {
  public DeviceSettingsActivity target;

  @UiThread
  public DeviceSettingsActivity_ViewBinding(DeviceSettingsActivity target) {
    // Without an explicit root, the view is looked up from the activity's window decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DeviceSettingsActivity_ViewBinding(DeviceSettingsActivity target, View source) {
    this.target = target;

    // A missing view with this id fails at bind time instead of leaving the field null.
    target.mPowerState = Utils.findRequiredViewAsType(source, R.id.fab_power_state, "field 'mPowerState'", FloatingActionButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DeviceSettingsActivity target = this.target;
    // A second unbind throws, so each binding is cleared once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPowerState = null;
  }
}
