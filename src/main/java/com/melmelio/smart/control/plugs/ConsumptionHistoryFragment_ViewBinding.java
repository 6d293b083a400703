/*
 * Fills a history fragment's cost label, energy and cost views and total label from an inflated
 * view, and nulls them again on unbind. It follows the same contract as the other binding:
 * construct it on the UI thread with a layout holding all four ids, and unbind only once.
 */
package com.melmelio.smart.control.plugs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class ConsumptionHistoryFragment_ViewBinding implements Unbinder {
  public ConsumptionHistoryFragment target;

  @UiThread
  public ConsumptionHistoryFragment_ViewBinding(ConsumptionHistoryFragment target, View source) {
    this.target = target;

    // A missing id or a view of another type makes the lookup throw, with the field name in the
    // message.
    target.averageKWHCostLabel = Utils.findRequiredViewAsType(source, R.id.average_kwh_cost_label, "field 'averageKWHCostLabel'", TextView.class);
    target.buttonEnergy = Utils.findRequiredViewAsType(source, R.id.button_energy, "field 'buttonEnergy'", TextView.class);
    target.buttonCost = Utils.findRequiredViewAsType(source, R.id.button_cost, "field 'buttonCost'", TextView.class);
    target.mTotalConsumptionLabel = Utils.findRequiredViewAsType(source, R.id.total_consumption_label, "field 'mTotalConsumptionLabel'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ConsumptionHistoryFragment target = this.target;
    // Target is cleared before the fields, so a repeated unbind finds null here and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.averageKWHCostLabel = null;
    target.buttonEnergy = null;
    target.buttonCost = null;
    target.mTotalConsumptionLabel = null;
  }
}
