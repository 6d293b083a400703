/*
 * Binds the display-name EditText of a DisplayNameFragment by id and clears that field on unbind;
 * a second unbind throws IllegalStateException.
 */
package com.melmelio.smart.control.installwizard;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class DisplayNameFragment_ViewBinding implements Unbinder {
  public DisplayNameFragment target;

  @UiThread
  public DisplayNameFragment_ViewBinding(DisplayNameFragment target, View source) {
    this.target = target;

    // Throws if the id is missing or the view is not an EditText.
    target.mDisplayName = Utils.findRequiredViewAsType(source, R.id.display_name_text_view, "field 'mDisplayName'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DisplayNameFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDisplayName = null;
  }
}
