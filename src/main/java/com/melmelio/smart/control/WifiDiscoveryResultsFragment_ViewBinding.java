/*
 * Links the fragment's annotated fields and click methods to views in the inflated layout. The
 * constructor looks up each required view by id, casts it to the field's type and stores it on the
 * target, and wires the two buttons to startWifiAccessPointMode and startAgainWifiDiscovery
 * through debouncing click listeners. unbind reverses this by nulling the fields and detaching the
 * listeners, and it may run only once.
 */
package com.melmelio.smart.control;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class WifiDiscoveryResultsFragment_ViewBinding implements Unbinder {
  /**
   * Cleared in unbind, so a null target marks the bindings as already released.
   */
  public WifiDiscoveryResultsFragment target;

  /**
   * Kept so unbind can remove the click listener from the access-point button.
   */
  public View view2131296888;

  /**
   * Kept so unbind can remove the click listener from the start-again button.
   */
  public View view2131296885;

  @UiThread
  public WifiDiscoveryResultsFragment_ViewBinding(final WifiDiscoveryResultsFragment target,
      View source) {
    this.target = target;

    View view;
    // The findRequired calls throw if the id is missing from the inflated layout, naming the
    // quoted field in the message, so every bound view must exist in that layout.
    target.results_list = Utils.findRequiredViewAsType(source, R.id.results_list, "field 'results_list'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.wifi_use_access_point, "field 'wifi_use_access_point' and method 'startWifiAccessPointMode'");
    target.wifi_use_access_point = Utils.castView(view, R.id.wifi_use_access_point, "field 'wifi_use_access_point'", Button.class);
    view2131296888 = view;
    // The debouncing listener ignores rapid repeat taps, so a double tap cannot start access-point
    // mode twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startWifiAccessPointMode();
      }
    });
    view = Utils.findRequiredView(source, R.id.wifi_discovery_start_again, "field 'wifi_discovery_start_again' and method 'startAgainWifiDiscovery'");
    target.wifi_discovery_start_again = Utils.castView(view, R.id.wifi_discovery_start_again, "field 'wifi_discovery_start_again'", Button.class);
    view2131296885 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startAgainWifiDiscovery();
      }
    });
    target.progress_bar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progress_bar'", ProgressBar.class);
    target.discovering_devices = Utils.findRequiredViewAsType(source, R.id.discovering_devices, "field 'discovering_devices'", LinearLayout.class);
    target.access_point_mode_info_layout = Utils.findRequiredViewAsType(source, R.id.access_point_mode_info_layout, "field 'access_point_mode_info_layout'", LinearLayout.class);
    target.no_device_found = Utils.findRequiredViewAsType(source, R.id.no_device_found, "field 'no_device_found'", LinearLayout.class);
    target.info_message = Utils.findRequiredViewAsType(source, R.id.info_message, "field 'info_message'", TextView.class);
    target.keep_device_near_router_text = Utils.findRequiredViewAsType(source, R.id.keep_device_near_router_text, "field 'keep_device_near_router_text'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WifiDiscoveryResultsFragment target = this.target;
    // A second call to unbind throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.results_list = null;
    target.wifi_use_access_point = null;
    target.wifi_discovery_start_again = null;
    target.progress_bar = null;
    target.discovering_devices = null;
    target.access_point_mode_info_layout = null;
    target.no_device_found = null;
    target.info_message = null;
    target.keep_device_near_router_text = null;

    // Removing the listeners drops their references to the target fragment.
    view2131296888.setOnClickListener(null);
    view2131296888 = null;
    view2131296885.setOnClickListener(null);
    view2131296885 = null;
  }
}
