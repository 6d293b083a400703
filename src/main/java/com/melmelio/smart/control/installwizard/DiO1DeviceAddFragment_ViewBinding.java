/*
 * Connects a DiO1DeviceAddFragment to its inflated view. The constructor finds each row by id and
 * stores it in the matching public field of the target, and unbind clears those fields along with
 * its own target reference.
 */
package com.melmelio.smart.control.installwizard;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class DiO1DeviceAddFragment_ViewBinding implements Unbinder {
  public DiO1DeviceAddFragment target;

  @UiThread
  public DiO1DeviceAddFragment_ViewBinding(DiO1DeviceAddFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent or the view is not a LinearLayout; the
    // string names the field in that error.
    target.add_light_using_qr_code = Utils.findRequiredViewAsType(source, R.id.add_light_using_qr_code, "field 'add_light_using_qr_code'", LinearLayout.class);
    target.add_light_dio1_color_color = Utils.findRequiredViewAsType(source, R.id.add_light_dio1_color_color, "field 'add_light_dio1_color_color'", LinearLayout.class);
    target.add_light_dio1_color_white = Utils.findRequiredViewAsType(source, R.id.add_light_dio1_color_white, "field 'add_light_dio1_color_white'", LinearLayout.class);
    target.add_plug_dio1 = Utils.findRequiredViewAsType(source, R.id.add_plug_dio1, "field 'add_plug_dio1'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DiO1DeviceAddFragment target = this.target;
    // A second unbind finds target already null and throws instead of returning quietly.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.add_light_using_qr_code = null;
    target.add_light_dio1_color_color = null;
    target.add_light_dio1_color_white = null;
    target.add_plug_dio1 = null;
  }
}
