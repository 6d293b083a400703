/*
 * Binds the views of the PIR item dialog layout into twenty-two public fields of PIRItemFragment
 * and nulls them on unbind. Lookups search only the source view passed in, so the
 * nightlight_mode_switch id here resolves to a plain Switch in this layout, independently of the
 * SwitchCompat that PIRControlFragment binds under the same id. The fields form a toolbar plus
 * three groups, luminosity threshold, nightlight mode and motion sensor mode, each with its own
 * container LinearLayout.
 */
package com.melmelio.smart.control.pir;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;
import com.melmelio.smart.control.widget.CardImageView;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;

public class PIRItemFragment_ViewBinding implements Unbinder {
  /**
   * Set from construction until the first unbind, which is how a repeated unbind is detected.
   */
  public PIRItemFragment target;

  @UiThread
  public PIRItemFragment_ViewBinding(PIRItemFragment target, View source) {
    this.target = target;

    // Every field is looked up as required: a missing id or a view of the wrong class throws
    // IllegalStateException naming the quoted field, so layout and field types must match exactly.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.layoutLuminosityThreshold = Utils.findRequiredViewAsType(source, R.id.layout_thresold, "field 'layoutLuminosityThreshold'", LinearLayout.class);
    target.luminosityThresoldWillOrWillNotTextView = Utils.findRequiredViewAsType(source, R.id.text_will_switch_on, "field 'luminosityThresoldWillOrWillNotTextView'", TextView.class);
    // The layout must use the VerticalSeekBar class from the verticalseekbar library here, not a
    // plain SeekBar, or the typed lookup fails.
    target.luminosityThresholdSeekBar = Utils.findRequiredViewAsType(source, R.id.seekbar_luminosity_threshold, "field 'luminosityThresholdSeekBar'", VerticalSeekBar.class);
    // Nightlight group: container, label, on/off switch, colour and sequence scene views, and a
    // brightness value label with its seek bar.
    target.layoutNightlightMode = Utils.findRequiredViewAsType(source, R.id.layout_nightlight_mode, "field 'layoutNightlightMode'", LinearLayout.class);
    target.mTextNightLightMode = Utils.findRequiredViewAsType(source, R.id.nightlight_mode_text, "field 'mTextNightLightMode'", TextView.class);
    target.mSwitchNightLightMode = Utils.findRequiredViewAsType(source, R.id.nightlight_mode_switch, "field 'mSwitchNightLightMode'", Switch.class);
    // The colour view must be this app's CardImageView, while the sequence view below only needs
    // to be an ImageView.
    target.colorNightlightScene = Utils.findRequiredViewAsType(source, R.id.nightlight_scene_color, "field 'colorNightlightScene'", CardImageView.class);
    target.sequenceNightlightScene = Utils.findRequiredViewAsType(source, R.id.nightlight_scene_sequence, "field 'sequenceNightlightScene'", ImageView.class);
    target.nightlightBrightnessTextView = Utils.findRequiredViewAsType(source, R.id.nightlight_brightness_value_textview, "field 'nightlightBrightnessTextView'", TextView.class);
    target.nightlightBrightnessSeekBar = Utils.findRequiredViewAsType(source, R.id.nightlight_brightness_seekbar, "field 'nightlightBrightnessSeekBar'", SeekBar.class);
    // Motion sensor group repeats the nightlight pattern and adds sensitivity and timeout, each as
    // a value label followed by its seek bar.
    target.layoutMotionSensorLayout = Utils.findRequiredViewAsType(source, R.id.layout_motion_sensor_mode, "field 'layoutMotionSensorLayout'", LinearLayout.class);
    target.mTextMotionSensorMode = Utils.findRequiredViewAsType(source, R.id.motionsensor_mode_text, "field 'mTextMotionSensorMode'", TextView.class);
    target.mSwitchMotionSensorMode = Utils.findRequiredViewAsType(source, R.id.motionsensor_scene_switch, "field 'mSwitchMotionSensorMode'", Switch.class);
    target.colorMotionSensorScene = Utils.findRequiredViewAsType(source, R.id.motionsensor_scene_color, "field 'colorMotionSensorScene'", CardImageView.class);
    target.sequenceMotionSensorScene = Utils.findRequiredViewAsType(source, R.id.motionsensor_scene_sequence, "field 'sequenceMotionSensorScene'", ImageView.class);
    target.motionsensorBrightnessTextView = Utils.findRequiredViewAsType(source, R.id.motionsensor_brightness_value_textview, "field 'motionsensorBrightnessTextView'", TextView.class);
    target.motionSensorBrightnessSeekBar = Utils.findRequiredViewAsType(source, R.id.motionsensor_brightness_seekbar, "field 'motionSensorBrightnessSeekBar'", SeekBar.class);
    target.motionSensorSensitivityTextView = Utils.findRequiredViewAsType(source, R.id.motionsensor_sensitivity_value_textview, "field 'motionSensorSensitivityTextView'", TextView.class);
    target.motionSensorSensitivitySeekBar = Utils.findRequiredViewAsType(source, R.id.motionsensor_sensitivity_seekbar, "field 'motionSensorSensitivitySeekBar'", SeekBar.class);
    target.motionSensorTimeoutTextView = Utils.findRequiredViewAsType(source, R.id.motionsensor_timeout_value_textview, "field 'motionSensorTimeoutTextView'", TextView.class);
    target.motionSensorTimeoutSeekBar = Utils.findRequiredViewAsType(source, R.id.motionsensor_timeout_seekbar, "field 'motionSensorTimeoutSeekBar'", SeekBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PIRItemFragment target = this.target;
    // Reading target into a local and clearing the field first makes any later unbind throw here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls exactly the twenty-two fields set in the constructor, in the same order, so none of
    // these fields keep a view after unbind.
    target.mToolbar = null;
    target.layoutLuminosityThreshold = null;
    target.luminosityThresoldWillOrWillNotTextView = null;
    target.luminosityThresholdSeekBar = null;
    target.layoutNightlightMode = null;
    target.mTextNightLightMode = null;
    target.mSwitchNightLightMode = null;
    target.colorNightlightScene = null;
    target.sequenceNightlightScene = null;
    target.nightlightBrightnessTextView = null;
    target.nightlightBrightnessSeekBar = null;
    target.layoutMotionSensorLayout = null;
    target.mTextMotionSensorMode = null;
    target.mSwitchMotionSensorMode = null;
    target.colorMotionSensorScene = null;
    target.sequenceMotionSensorScene = null;
    target.motionsensorBrightnessTextView = null;
    target.motionSensorBrightnessSeekBar = null;
    target.motionSensorSensitivityTextView = null;
    target.motionSensorSensitivitySeekBar = null;
    target.motionSensorTimeoutTextView = null;
    target.motionSensorTimeoutSeekBar = null;
  }
}
