/*
 * Binds WifiPasswordFragment's two annotated fields to views inside a given root view, and
 * unbind() clears them again. The constructor fails if either id is missing or has the wrong type.
 */
package com.melmelio.smart.control.installwizard;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class WifiPasswordFragment_ViewBinding implements Unbinder {
  public WifiPasswordFragment target;

  @UiThread
  public WifiPasswordFragment_ViewBinding(WifiPasswordFragment target, View source) {
    this.target = target;

    // Looks up each field by id and checks its type; the quoted field name appears in the error
    // raised when the view is missing.
    target.mWifiPassword = Utils.findRequiredViewAsType(source, R.id.wifi_password, "field 'mWifiPassword'", EditText.class);
    target.selectedWifiNetworkSSIDTextView = Utils.findRequiredViewAsType(source, R.id.selected_wifi_network, "field 'selectedWifiNetworkSSIDTextView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WifiPasswordFragment target = this.target;
    // Can run only once: the target is cleared first, so a second call throws instead of clearing
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mWifiPassword = null;
    target.selectedWifiNetworkSSIDTextView = null;
  }
}
