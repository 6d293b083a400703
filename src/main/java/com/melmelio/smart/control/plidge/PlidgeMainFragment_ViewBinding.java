/*
 * Fills PlidgeMainFragment's three @BindView fields from an inflated view and clears them again on
 * unbind. Each lookup by id throws if the view is absent or has another type. The target reference
 * marks whether the binding is live.
 */
package com.melmelio.smart.control.plidge;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class PlidgeMainFragment_ViewBinding implements Unbinder {
  public PlidgeMainFragment target;

  @UiThread
  public PlidgeMainFragment_ViewBinding(PlidgeMainFragment target, View source) {
    this.target = target;

    target.mInstantConsumptionLabel = Utils.findRequiredViewAsType(source, R.id.instant_consumption_label, "field 'mInstantConsumptionLabel'", TextView.class);
    target.mInstantConsumptionBar = Utils.findRequiredViewAsType(source, R.id.instant_consumption_bar, "field 'mInstantConsumptionBar'", SeekBar.class);
    target.mPowerState = Utils.findRequiredViewAsType(source, R.id.power_state, "field 'mPowerState'", FloatingActionButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PlidgeMainFragment target = this.target;
    // unbind works once: it nulls target, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mInstantConsumptionLabel = null;
    target.mInstantConsumptionBar = null;
    target.mPowerState = null;
  }
}
