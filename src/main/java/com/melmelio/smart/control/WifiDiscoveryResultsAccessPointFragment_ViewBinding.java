/*
 * Connects the fragment's seven view fields to views found by id in the inflated layout and nulls
 * them again on unbind. findRequiredViewAsType throws when a required view is missing or of
 * another type, naming the field from the description string.
 */
package com.melmelio.smart.control;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class WifiDiscoveryResultsAccessPointFragment_ViewBinding implements Unbinder {
  /**
   * Nulled by unbind; that null is how a second unbind is detected.
   */
  public WifiDiscoveryResultsAccessPointFragment target;

  @UiThread
  public WifiDiscoveryResultsAccessPointFragment_ViewBinding(WifiDiscoveryResultsAccessPointFragment target,
      View source) {
    this.target = target;

    // Each id must exist in the layout passed as source, with the type of the field it fills.
    target.progress_bar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progress_bar'", ProgressBar.class);
    target.results_list = Utils.findRequiredViewAsType(source, R.id.results_list, "field 'results_list'", RecyclerView.class);
    target.progress_spinner = Utils.findRequiredViewAsType(source, R.id.progress_spinner, "field 'progress_spinner'", ProgressBar.class);
    target.no_device_layout = Utils.findRequiredViewAsType(source, R.id.no_device_layout, "field 'no_device_layout'", LinearLayout.class);
    target.info_message = Utils.findRequiredViewAsType(source, R.id.info_message, "field 'info_message'", TextView.class);
    target.current_step = Utils.findRequiredViewAsType(source, R.id.current_step, "field 'current_step'", TextView.class);
    target.keep_device_near_router_text = Utils.findRequiredViewAsType(source, R.id.keep_device_near_router_text, "field 'keep_device_near_router_text'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WifiDiscoveryResultsAccessPointFragment target = this.target;
    // Unbinding twice throws instead of silently passing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so this binding drops its reference to the fragment even though
    // the fragment lives on.
    this.target = null;

    target.progress_bar = null;
    target.results_list = null;
    target.progress_spinner = null;
    target.no_device_layout = null;
    target.info_message = null;
    target.current_step = null;
    target.keep_device_near_router_text = null;
  }
}
