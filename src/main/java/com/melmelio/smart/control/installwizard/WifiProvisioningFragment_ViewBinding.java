/*
 * Sets WifiProvisioningFragment's four ButterKnife view fields from an inflated layout by id, and
 * unbind sets them back to null.
 */
package com.melmelio.smart.control.installwizard;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class WifiProvisioningFragment_ViewBinding implements Unbinder {
  public WifiProvisioningFragment target;

  @UiThread
  public WifiProvisioningFragment_ViewBinding(WifiProvisioningFragment target, View source) {
    this.target = target;

    // Each lookup fails when the id is missing from the source view or has a different type, and
    // the message names the field.
    target.pleaseWaitTextView = Utils.findRequiredViewAsType(source, R.id.please_wait_for_connexion, "field 'pleaseWaitTextView'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.connecting_progress_bar, "field 'progressBar'", ProgressBar.class);
    target.connectedToWifiIndicator = Utils.findRequiredViewAsType(source, R.id.connected_to_wifi, "field 'connectedToWifiIndicator'", FloatingActionButton.class);
    target.stepLabelTextView = Utils.findRequiredViewAsType(source, R.id.step_label_text_view, "field 'stepLabelTextView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WifiProvisioningFragment target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After unbind the fragment holds no references to these views.
    target.pleaseWaitTextView = null;
    target.progressBar = null;
    target.connectedToWifiIndicator = null;
    target.stepLabelTextView = null;
  }
}
