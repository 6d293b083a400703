/*
 * Binds five views of the PIR control layout into PIRControlFragment's public fields and clears
 * them again on unbind. The constructor must run after the layout is inflated, since each lookup
 * searches the given source view; unbind then nulls the same five fields.
 */
package com.melmelio.smart.control.pir;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class PIRControlFragment_ViewBinding implements Unbinder {
  public PIRControlFragment target;

  @UiThread
  public PIRControlFragment_ViewBinding(PIRControlFragment target, View source) {
    this.target = target;

    // Each lookup throws IllegalStateException if the id is missing or the view has another type;
    // the quoted text names the field in that message.
    target.luminosityTresholdLayout = Utils.findRequiredViewAsType(source, R.id.luminosity_treshold_layout, "field 'luminosityTresholdLayout'", RelativeLayout.class);
    target.nightlightModeLayout = Utils.findRequiredViewAsType(source, R.id.nightlight_mode_layout, "field 'nightlightModeLayout'", RelativeLayout.class);
    target.nightlightModeActiveSwitch = Utils.findRequiredViewAsType(source, R.id.nightlight_mode_switch, "field 'nightlightModeActiveSwitch'", SwitchCompat.class);
    target.motionSensorModeLayout = Utils.findRequiredViewAsType(source, R.id.motion_sensor_mode_layout, "field 'motionSensorModeLayout'", RelativeLayout.class);
    target.motionSensorModeActiveSwitch = Utils.findRequiredViewAsType(source, R.id.motion_sensor_mode_switch, "field 'motionSensorModeActiveSwitch'", SwitchCompat.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PIRControlFragment target = this.target;
    // A second unbind throws here, because the first one already nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.luminosityTresholdLayout = null;
    target.nightlightModeLayout = null;
    target.nightlightModeActiveSwitch = null;
    target.motionSensorModeLayout = null;
    target.motionSensorModeActiveSwitch = null;
  }
}
