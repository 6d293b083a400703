/*
 * Sets the fragment's recycler view, progress bar and step label from an inflated view, and clears
 * them on unbind. findRequiredViewAsType throws if any of the three ids is missing or has the
 * wrong type.
 */
package com.melmelio.smart.control.installwizard;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class WifiSelectionFragment_ViewBinding implements Unbinder {
  public WifiSelectionFragment target;

  @UiThread
  public WifiSelectionFragment_ViewBinding(WifiSelectionFragment target, View source) {
    this.target = target;

    target.mRecyclerViewWifis = Utils.findRequiredViewAsType(source, R.id.wifis, "field 'mRecyclerViewWifis'", RecyclerView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.loading_wifis_progress_bar, "field 'mProgressBar'", ProgressBar.class);
    target.stepLabelTextView = Utils.findRequiredViewAsType(source, R.id.step_label_text_view, "field 'stepLabelTextView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WifiSelectionFragment target = this.target;
    // Unbinding twice fails because the target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerViewWifis = null;
    target.mProgressBar = null;
    target.stepLabelTextView = null;
  }
}
