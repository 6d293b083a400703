/*
 * Connects a WifiDiscoveryCredentialsFragment to its inflated layout. The constructor looks up
 * eleven views by id and stores them in the fragment's public fields. It routes clicks on
 * change_wifi_aps to openWifiSettings and clicks on wifi_discovery_continue to continueDiscovery.
 * The two clickable views are also kept here so that unbind can detach their listeners. The
 * constructor runs on the UI thread once per view hierarchy, and unbind may follow only once; it
 * nulls every field the constructor set.
 */
package com.melmelio.smart.control;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class WifiDiscoveryCredentialsFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being bound. unbind sets it to null, which is how a second unbind call is
   * detected.
   */
  public WifiDiscoveryCredentialsFragment target;

  /**
   * The change_wifi_aps view, held only so unbind can remove its click listener.
   */
  public View view2131296375;

  /**
   * The wifi_discovery_continue view, held for the same reason.
   */
  public View view2131296883;

  @UiThread
  public WifiDiscoveryCredentialsFragment_ViewBinding(final WifiDiscoveryCredentialsFragment target,
      View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is absent from source or the view is not the requested
    // type, so a layout that drops or retypes one of these views fails here rather than later with
    // a null field.
    target.info_message = Utils.findRequiredViewAsType(source, R.id.info_message, "field 'info_message'", TextView.class);
    target.selected_wifi_network = Utils.findRequiredViewAsType(source, R.id.selected_wifi_network, "field 'selected_wifi_network'", TextView.class);
    target.manually_typed_ssid = Utils.findRequiredViewAsType(source, R.id.manually_typed_ssid, "field 'manually_typed_ssid'", TextView.class);
    // Clickable views are fetched untyped first so the same View can be cast into the fragment
    // field and also given the listener.
    view = Utils.findRequiredView(source, R.id.change_wifi_aps, "field 'change_wifi_aps' and method 'openWifiSettings'");
    target.change_wifi_aps = Utils.castView(view, R.id.change_wifi_aps, "field 'change_wifi_aps'", TextView.class);
    view2131296375 = view;
    // The debouncing listener drops a click that arrives right after one already handled, so a
    // fast double tap does not call openWifiSettings twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.openWifiSettings();
      }
    });
    target.wifi_place_device_near_router = Utils.findRequiredViewAsType(source, R.id.wifi_place_device_near_router, "field 'wifi_place_device_near_router'", TextView.class);
    target.wifi_password = Utils.findRequiredViewAsType(source, R.id.wifi_password, "field 'wifi_password'", EditText.class);
    view = Utils.findRequiredView(source, R.id.wifi_discovery_continue, "field 'wifi_discovery_continue' and method 'continueDiscovery'");
    target.wifi_discovery_continue = Utils.castView(view, R.id.wifi_discovery_continue, "field 'wifi_discovery_continue'", Button.class);
    view2131296883 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.continueDiscovery();
      }
    });
    target.discovering_access_point_layout = Utils.findRequiredViewAsType(source, R.id.discovering_access_point_layout, "field 'discovering_access_point_layout'", LinearLayout.class);
    target.checking_internet_access = Utils.findRequiredViewAsType(source, R.id.checking_internet_access, "field 'checking_internet_access'", TextView.class);
    target.no_internet_message = Utils.findRequiredViewAsType(source, R.id.no_internet_message, "field 'no_internet_message'", TextView.class);
    target.progress_spinner = Utils.findRequiredViewAsType(source, R.id.progress_spinner, "field 'progress_spinner'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WifiDiscoveryCredentialsFragment target = this.target;
    // Reading and clearing target first makes a repeated unbind fail fast with an exception
    // instead of clearing the fields of a fragment that is no longer bound.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.info_message = null;
    target.selected_wifi_network = null;
    target.manually_typed_ssid = null;
    target.change_wifi_aps = null;
    target.wifi_place_device_near_router = null;
    target.wifi_password = null;
    target.wifi_discovery_continue = null;
    target.discovering_access_point_layout = null;
    target.checking_internet_access = null;
    target.no_internet_message = null;
    target.progress_spinner = null;

    // Removing the listeners releases the anonymous classes that capture target, so these views no
    // longer keep the fragment reachable.
    view2131296375.setOnClickListener(null);
    view2131296375 = null;
    view2131296883.setOnClickListener(null);
    view2131296883 = null;
  }
}
