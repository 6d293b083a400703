/*
 * Connects DIO1PairingFragment to its layout. The constructor looks up each of the four required
 * views in source and assigns it to the matching target field, failing if any one is missing, and
 * unbind nulls those fields again. Because unbind also clears the stored target, calling it twice
 * throws IllegalStateException.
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

public class DIO1PairingFragment_ViewBinding implements Unbinder {
  public DIO1PairingFragment target;

  @UiThread
  public DIO1PairingFragment_ViewBinding(DIO1PairingFragment target, View source) {
    this.target = target;

    // The string argument names the field in the error raised when the view is missing.
    target.pleaseWaitTextView = Utils.findRequiredViewAsType(source, R.id.please_wait_for_connexion, "field 'pleaseWaitTextView'", TextView.class);
    target.connectingBar = Utils.findRequiredViewAsType(source, R.id.connecting_progress_bar, "field 'connectingBar'", ProgressBar.class);
    target.connectedToWifiIndicator = Utils.findRequiredViewAsType(source, R.id.connected_to_wifi, "field 'connectedToWifiIndicator'", FloatingActionButton.class);
    target.stepLabelTextView = Utils.findRequiredViewAsType(source, R.id.step_label_text_view, "field 'stepLabelTextView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DIO1PairingFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pleaseWaitTextView = null;
    target.connectingBar = null;
    target.connectedToWifiIndicator = null;
    target.stepLabelTextView = null;
  }
}
