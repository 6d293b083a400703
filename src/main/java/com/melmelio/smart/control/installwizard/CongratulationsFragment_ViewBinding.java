/*
 * Connects CongratulationsFragment to its layout. The constructor looks up the required
 * congratulations_text view in source and assigns it to the target, failing when the view is
 * absent. unbind nulls the field and the stored target, so a second unbind throws
 * IllegalStateException.
 */
package com.melmelio.smart.control.installwizard;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class CongratulationsFragment_ViewBinding implements Unbinder {
  public CongratulationsFragment target;

  @UiThread
  public CongratulationsFragment_ViewBinding(CongratulationsFragment target, View source) {
    this.target = target;

    target.congratulations_text = Utils.findRequiredViewAsType(source, R.id.congratulations_text, "field 'congratulations_text'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CongratulationsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.congratulations_text = null;
  }
}
