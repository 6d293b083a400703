/*
 * Connects a WifiDiscoveryFragment to its inflated layout. The constructor stores six views in the
 * fragment's fields and wires three of them to click handlers: see_help to seeHelp,
 * continue_discovery_button to continueDiscovery, and start_wifi_access_point_mode to
 * displayWifiAccessPointReady. The clickable views are kept in fields so that unbind can later
 * detach their listeners and null the fragment fields; unbind works once per binding.
 */
package com.melmelio.smart.control;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class WifiDiscoveryFragment_ViewBinding implements Unbinder {
  /**
   * Nulled first in unbind, which marks the binding as cleared.
   */
  public WifiDiscoveryFragment target;

  /**
   * Clickable views kept only for unbind: view2131296789 holds start_wifi_access_point_mode,
   * view2131296752 holds see_help and view2131296400 holds continue_discovery_button.
   */
  public View view2131296789;

  public View view2131296752;

  public View view2131296400;

  @UiThread
  public WifiDiscoveryFragment_ViewBinding(final WifiDiscoveryFragment target, View source) {
    this.target = target;

    View view;
    // Any id missing from source, or bound to a view of another type, throws here with the field
    // named in the message.
    target.wifi_discovery_intro = Utils.findRequiredViewAsType(source, R.id.wifi_discovery_intro, "field 'wifi_discovery_intro'", TextView.class);
    view = Utils.findRequiredView(source, R.id.see_help, "field 'see_help' and method 'seeHelp'");
    target.see_help = Utils.castView(view, R.id.see_help, "field 'see_help'", TextView.class);
    view2131296752 = view;
    // The debouncing listener ignores a click that arrives right after one already handled, so a
    // quick double tap calls seeHelp only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.seeHelp();
      }
    });
    target.blinking_bulb = Utils.findRequiredViewAsType(source, R.id.blinking_bulb, "field 'blinking_bulb'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.continue_discovery_button, "field 'continue_discovery_button' and method 'continueDiscovery'");
    target.continue_discovery_button = Utils.castView(view, R.id.continue_discovery_button, "field 'continue_discovery_button'", Button.class);
    view2131296400 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.continueDiscovery();
      }
    });
    target.wifi_access_point_mode_intro = Utils.findRequiredViewAsType(source, R.id.wifi_access_point_mode_intro, "field 'wifi_access_point_mode_intro'", TextView.class);
    view = Utils.findRequiredView(source, R.id.start_wifi_access_point_mode, "field 'start_wifi_access_point_mode' and method 'displayWifiAccessPointReady'");
    target.start_wifi_access_point_mode = Utils.castView(view, R.id.start_wifi_access_point_mode, "field 'start_wifi_access_point_mode'", TextView.class);
    view2131296789 = view;
    // Tapping this view switches the fragment into access point mode through the same method that
    // onResume calls.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.displayWifiAccessPointReady();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    WifiDiscoveryFragment target = this.target;
    // A second unbind finds target already null and throws instead of running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.wifi_discovery_intro = null;
    target.see_help = null;
    target.blinking_bulb = null;
    target.continue_discovery_button = null;
    target.wifi_access_point_mode_intro = null;
    target.start_wifi_access_point_mode = null;

    // Removing the listeners releases the anonymous classes that capture target, so these views
    // stop keeping the fragment reachable.
    view2131296752.setOnClickListener(null);
    view2131296752 = null;
    view2131296400.setOnClickListener(null);
    view2131296400 = null;
    view2131296789.setOnClickListener(null);
    view2131296789 = null;
  }
}
