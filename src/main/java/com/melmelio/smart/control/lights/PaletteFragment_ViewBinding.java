/*
 * Binds the brightness slider and the favourites button of a PaletteFragment from its root view,
 * throwing if either view is missing or of the wrong type. unbind clears both references again.
 */
package com.melmelio.smart.control.lights;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class PaletteFragment_ViewBinding implements Unbinder {
  public PaletteFragment target;

  @UiThread
  public PaletteFragment_ViewBinding(PaletteFragment target, View source) {
    this.target = target;

    target.mBrightnessSeekBar = Utils.findRequiredViewAsType(source, R.id.brightness_seekbar, "field 'mBrightnessSeekBar'", SeekBar.class);
    target.add_to_favorites = Utils.findRequiredViewAsType(source, R.id.add_to_favorites, "field 'add_to_favorites'", Button.class);
  }

  /**
   * A second call throws, because the first call sets target to null. The colour picker is not
   * cleared here, since the fragment looks it up itself.
   */
  @Override
  @CallSuper
  public void unbind() {
    PaletteFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBrightnessSeekBar = null;
    target.add_to_favorites = null;
  }
}
