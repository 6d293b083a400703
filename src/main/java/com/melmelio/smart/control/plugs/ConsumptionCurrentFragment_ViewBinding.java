/*
 * Binds a consumption fragment's labels, layouts, power button and two reset buttons from an
 * inflated view into the fragment's fields, and clears them again on unbind. The constructor runs
 * on the UI thread after inflation, and unbind may be called only once; after it, the fragment no
 * longer refers to those views.
 */
package com.melmelio.smart.control.plugs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class ConsumptionCurrentFragment_ViewBinding implements Unbinder {
  /**
   * Fragment whose fields are filled. Unbind sets this to null, which is how a second unbind is
   * detected.
   */
  public ConsumptionCurrentFragment target;

  @UiThread
  public ConsumptionCurrentFragment_ViewBinding(ConsumptionCurrentFragment target, View source) {
    this.target = target;

    // Each lookup throws with the quoted field name in its message if the id is absent from the
    // source view or the view is not of the requested type. The layout must therefore contain
    // every one of these ids.
    target.mAnnualConsumptionLabel = Utils.findRequiredViewAsType(source, R.id.annual_consumption_label, "field 'mAnnualConsumptionLabel'", TextView.class);
    target.annualConsumptionValue = Utils.findRequiredViewAsType(source, R.id.annual_consumption_value, "field 'annualConsumptionValue'", TextView.class);
    target.averageDailyUsageDurationLabel = Utils.findRequiredViewAsType(source, R.id.average_daily_usage_duration_label, "field 'averageDailyUsageDurationLabel'", TextView.class);
    target.averageKWHCostLabel = Utils.findRequiredViewAsType(source, R.id.average_kwh_cost_label, "field 'averageKWHCostLabel'", TextView.class);
    target.consumptionLayout = Utils.findRequiredViewAsType(source, R.id.current_consumption_layout, "field 'consumptionLayout'", LinearLayout.class);
    target.mPowerState = Utils.findRequiredViewAsType(source, R.id.power_state, "field 'mPowerState'", FloatingActionButton.class);
    target.debug_layout_reset_sequence = Utils.findRequiredViewAsType(source, R.id.debug_layout_reset_sequence, "field 'debug_layout_reset_sequence'", LinearLayout.class);
    target.resetSequenceMesh = Utils.findRequiredViewAsType(source, R.id.reset_sequence_mesh, "field 'resetSequenceMesh'", Button.class);
    target.resetSequenceWifi = Utils.findRequiredViewAsType(source, R.id.reset_sequence_wifi, "field 'resetSequenceWifi'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ConsumptionCurrentFragment target = this.target;
    // A second call finds target already null and throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every bound field drops the fragment's references to the views it was bound to.
    target.mAnnualConsumptionLabel = null;
    target.annualConsumptionValue = null;
    target.averageDailyUsageDurationLabel = null;
    target.averageKWHCostLabel = null;
    target.consumptionLayout = null;
    target.mPowerState = null;
    target.debug_layout_reset_sequence = null;
    target.resetSequenceMesh = null;
    target.resetSequenceWifi = null;
  }
}
