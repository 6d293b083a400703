/*
 * Shows a full-screen dialog for editing one part of a PIR device's settings: night-light mode,
 * motion-sensor mode or luminosity threshold, chosen by the static type. onCreate registers a
 * device listener and requests the settings, plus the current lux for the threshold type.
 * onActivityCreated copies the parent fragment's config into the shared static mPIRConfig and
 * wires every widget to edit that copy. Each settings reply replaces the copy and redraws it.
 * Scene callbacks from the picker change the scene fields, and the toolbar's save item writes the
 * whole copy to the device, whose write reply passes the config to the parent and closes the
 * dialog.
 */
package com.melmelio.smart.control.pir;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.PIRConfig;
import com.melmelio.core.model.Sequence;
import com.melmelio.core.util.StringUtils;
import com.melmelio.smart.control.AbsSeekBarCompat;
import com.melmelio.smart.control.DevicePIRControlActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SimpleDeviceListener;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.lights.Favorite;
import com.melmelio.smart.control.lights.OnColorTemperatureClickListener;
import com.melmelio.smart.control.lights.OnFavoriteClickListener;
import com.melmelio.smart.control.lights.OnSequenceClickListener;
import com.melmelio.smart.control.lights.SceneDialogFragment;
import com.melmelio.smart.control.widget.CardImageView;
import com.melmelio.smart.control.widget.ColorTemperaturePicker;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;

/**
 * Must be nested under a PIRControlFragment whose activity is a DevicePIRControlActivity, because
 * onCreate, onActivityCreated and the listener cast getParentFragment() and its activity to those
 * types without checks.
 */
public class PIRItemFragment extends DialogFragment
    implements View.OnClickListener,
        OnFavoriteClickListener,
        OnColorTemperatureClickListener,
        OnSequenceClickListener {

  /**
   * Static and not final, so any code may swap the layout that onCreateView inflates for every
   * later instance.
   */
  public static int LAYOUT_ID = R.layout.fragment_pir_configs;

  /**
   * Type keys stored in the arguments Bundle and compared against mType; the program type shows no
   * section of its own and blocks the scene picker.
   */
  public static final String TYPE_PROGRAM = "type_program";
  public static final String TYPE_NIGHTLIGHT_MODE = "type_nightlight";
  public static final String TYPE_MOTION_SENSOR = "type_motion_sensor";
  public static final String TYPE_LUMINOSITY_THRESOLD = "type_luminosity_threshold";

  /**
   * Bundle key under which instantiate stores the type and onCreate reads it back.
   */
  private static final String ARG_TYPE = "arg_type";

  /**
   * One static copy is shared by all instances: onActivityCreated and every pir_settings reply
   * replace it with a clone, and all widget listeners and scene callbacks edit it in place until
   * save sends it.
   */
  public static PIRConfig mPIRConfig;

  /**
   * Static and set by instantiate, also kept in the arguments Bundle and set again from it in
   * onCreate. The most recent such call decides the type for every live instance.
   */
  public static String mType;


  @BindView(R.id.layout_motion_sensor_mode) public LinearLayout layoutMotionSensorLayout;
   @BindView(R.id.layout_nightlight_mode) public LinearLayout layoutNightlightMode;
  @BindView(R.id.layout_thresold) public LinearLayout layoutLuminosityThreshold;

   @BindView(R.id.text_will_switch_on) public TextView luminosityThresoldWillOrWillNotTextView;

  @BindView(R.id.nightlight_mode_switch) public Switch mSwitchNightLightMode;

  @BindView(R.id.motionsensor_scene_color) public CardImageView colorMotionSensorScene;
  @BindView(R.id.nightlight_scene_color) public CardImageView colorNightlightScene;
  @BindView(R.id.motionsensor_brightness_seekbar) public SeekBar motionSensorBrightnessSeekBar;
  @BindView(R.id.motionsensor_sensitivity_seekbar) public SeekBar motionSensorSensitivitySeekBar;
 @BindView(R.id.motionsensor_sensitivity_value_textview) public TextView motionSensorSensitivityTextView;

  @BindView(R.id.motionsensor_timeout_value_textview) public TextView motionSensorTimeoutTextView;

  @BindView(R.id.motionsensor_timeout_seekbar) public SeekBar motionSensorTimeoutSeekBar;

   @BindView(R.id.motionsensor_brightness_value_textview) public TextView motionsensorBrightnessTextView;
  @BindView(R.id.motionsensor_mode_text) public TextView mTextMotionSensorMode;

  @BindView(R.id.nightlight_brightness_seekbar) public SeekBar nightlightBrightnessSeekBar;
  @BindView(R.id.nightlight_brightness_value_textview) public TextView nightlightBrightnessTextView;
  @BindView(R.id.nightlight_mode_text) public TextView mTextNightLightMode;
  @BindView(R.id.seekbar_luminosity_threshold) public VerticalSeekBar luminosityThresholdSeekBar;
  @BindView(R.id.motionsensor_scene_sequence) public ImageView sequenceMotionSensorScene;
  @BindView(R.id.nightlight_scene_sequence) public ImageView sequenceNightlightScene;

  @BindView(R.id.toolbar) public Toolbar mToolbar;
  @BindView(R.id.motionsensor_scene_switch) public Switch mSwitchMotionSensorMode;

  /**
   * Records which picker callback was used last: -1 before any, 0 after a favorite, 1 after a
   * color or temperature, 2 after a sequence; it is passed to SceneDialogFragment.instantiate on
   * each scene click.
   */
  public int mLastScenePage = -1;

  /**
   * Cleared in onDestroyView so nothing queued on it runs after the view is gone.
   */
  public final Handler mHandler = new Handler();
  /**
   * Registered in onCreate and removed in onDestroyView; it turns device replies into GUI updates
   * and passes confirmed writes to the parent.
   */
  public final DeviceController.DeviceListener mListener =
      new SimpleDeviceListener() {
        @Override
        public void onConnected(DeviceController controller) {
          // After a reconnect, issues the same reads that onCreate issued for the current type;
          // the program type and any other value request nothing.
          switch (mType) {
            case TYPE_NIGHTLIGHT_MODE:
              controller.read("pir_settings");
              break;
            case TYPE_MOTION_SENSOR:
              controller.read("pir_settings");
              break;
            case TYPE_LUMINOSITY_THRESOLD:
              controller.read("pir_current_luminosity");
              break;
            default:
              break;
          }
        }

        @Override
        public void onRead(DeviceController controller, String param, Object... args) {
          // Settings replies carry the config as args[0]; a null config is ignored and the current
          // copy is kept.
          if (param.equals("pir_settings")) {
            PIRConfig pirSettings = (PIRConfig) args[0];
            if (pirSettings != null) {
              // The reply's clone replaces the shared copy, so a reply that arrives after the user
              // has begun editing overwrites those edits on screen and in the config.
              mPIRConfig = (PIRConfig) pirSettings.clone();
              switch (mType) {
                case TYPE_NIGHTLIGHT_MODE:
                  updateGUI();
                  break;
                case TYPE_MOTION_SENSOR:
                  updateGUI();
                  break;
                case TYPE_LUMINOSITY_THRESOLD:
                  // The threshold type only moves the seekbar and refreshes the switch text
                  // instead of running updateGUI; the program type does nothing here.
                  int progress = PIRConfig.getProgressFromRangeId(mPIRConfig.luminosityThreshold);
                  luminosityThresholdSeekBar.setProgress(progress);
                  PIRControlFragment parentFragment = (PIRControlFragment) getParentFragment();
                  // Uses the lux the parent cached from an earlier pir_current_luminosity reply,
                  // which may still be null.
                  updateCurrentLuminosity(parentFragment.currentLuminosity);
                  break;
              }
            }
          } else if (param.equals("pir_current_luminosity")) {
            switch (mType) {
              case TYPE_LUMINOSITY_THRESOLD:
                Integer lux = (Integer) args[0];
                ((PIRControlFragment) getParentFragment()).currentLuminosity = lux;
                updateCurrentLuminosity(lux);
                return;
              default:
                return;
            }
          }
        }

        @Override
        public void onWrite(DeviceController controller, String param, Object... args) {
          if (param.equals("pir_settings")) {
            // The parent must implement PIRSettingsChangeListener; it gets the written config, and
            // the dialog closes only after the device has confirmed the write, not when save is
            // tapped.
            PIRSettingsChangeListener listener = (PIRSettingsChangeListener) getParentFragment();
            listener.onPIRSettingsChange((PIRConfig) args[0]);
            dismiss();
          }
        }
      };

  public DeviceController deviceController;

  /**
   * Maps the 0 to 8 sensitivity scale to five labels in steps of two, for example 0 or 1 gives
   * very low, 4 or 5 medium, and 8 or more very high; the seekbar sends progress times two, so its
   * five positions give 0, 2, 4, 6 and 8.
   */
  public String getMotionSensorSensitivity(int sensitivity) {
    if (sensitivity < 2) {
      return getString(R.string.very_low);
    } else if (sensitivity < 4) {
      return getString(R.string.low);
    } else if (sensitivity < 6) {
      return getString(R.string.medium);
    } else if (sensitivity < 8) {
      return getString(R.string.high);
    }
    return getString(R.string.very_high);
  }

  /**
   * The type is written to the static mType before the fragment exists. The Bundle keeps it too.
   */
  public static PIRItemFragment instantiate(String type) {
    // The type is stored in the arguments as well, so onCreate can restore mType after the system
    // recreates the fragment.
    Bundle bundle = new Bundle();
    bundle.putString(ARG_TYPE, type);
    mType = type;
    switch (mType) {
      case TYPE_NIGHTLIGHT_MODE:
        break;
      case TYPE_MOTION_SENSOR:
        break;
      case TYPE_LUMINOSITY_THRESOLD:
        break;
    }
    PIRItemFragment result = new PIRItemFragment();
    result.setArguments(bundle);
    return result;
  }

  /**
   * Needs a non-null mPIRConfig and bound views; it runs from onActivityCreated and again on each
   * settings reply, hides the sections that do not belong to the type, and loads the values of the
   * visible one.
   */
  private void updateGUI() {
    PIRControlFragment parentFragment = (PIRControlFragment) getParentFragment();
    if (mType != null) {
      switch (mType) {
        case TYPE_PROGRAM:
          break;

        case TYPE_NIGHTLIGHT_MODE:
          mToolbar.setTitle(R.string.nightlight_mode);
          layoutLuminosityThreshold.setVisibility(View.GONE);
          layoutMotionSensorLayout.setVisibility(View.GONE);
          luminosityThresholdSeekBar.setVisibility(View.GONE);
          // Setting the text first and the progress second is harmless, since the seekbar's
          // listener writes the same percent text again on a change.
          nightlightBrightnessTextView.setText(
              StringUtils.getAsPercent(mPIRConfig.nightlightBrightness));
          nightlightBrightnessSeekBar.setProgress(mPIRConfig.nightlightBrightness);
          break;

        case TYPE_MOTION_SENSOR:
          mToolbar.setTitle(R.string.motion_sensor_mode);
          layoutLuminosityThreshold.setVisibility(View.GONE);

          layoutNightlightMode.setVisibility(View.GONE);
          luminosityThresholdSeekBar.setVisibility(View.GONE);
          mTextNightLightMode.setVisibility(View.GONE);
          mSwitchNightLightMode.setVisibility(View.GONE);

          motionsensorBrightnessTextView.setText(
              StringUtils.getAsPercent(mPIRConfig.motionSensorBrightness));
          motionSensorBrightnessSeekBar.setProgress(mPIRConfig.nightlightBrightness);
          motionSensorSensitivityTextView.setText(getMotionSensorSensitivity(mPIRConfig.motionSensorSensitivity));
          // The seekbar works at half scale, so a stored sensitivity of 5 shows position 2;
          // releasing the thumb there writes 4 back.
          motionSensorSensitivitySeekBar.setProgress(mPIRConfig.motionSensorSensitivity / 2);
          // Timeout is stored in units of ten, so a stored 6 is shown as a duration of 60.
          motionSensorTimeoutTextView.setText(StringUtils.getDurationAsMinSecString(mPIRConfig.motionSensorTimeout * 10));
          motionSensorTimeoutSeekBar.setProgress(mPIRConfig.motionSensorTimeout);
          break;

        case TYPE_LUMINOSITY_THRESOLD:
          mToolbar.setTitle(R.string.pir_luminosity_threshold);
          int progress = PIRConfig.getProgressFromRangeId(mPIRConfig.luminosityThreshold);
          luminosityThresholdSeekBar.setProgress(progress);
          mSwitchNightLightMode.setVisibility(View.GONE);

          layoutNightlightMode.setVisibility(View.GONE);
          layoutMotionSensorLayout.setVisibility(View.GONE);

          // The parent's cached lux decides whether the "will switch" or "will not switch" text is
          // shown.
          updateCurrentLuminosity(parentFragment.currentLuminosity);
          break;

        default:
          break;
      }
    }

    // These four lines run for every type, including a null type, so both switches and both
    // brightness bars always reflect the shared config.
    mSwitchNightLightMode.setChecked(mPIRConfig.nightLightEnabled == 1);
    mSwitchMotionSensorMode.setChecked(mPIRConfig.motionSensorEnabled == 1);

    nightlightBrightnessSeekBar.setProgress(mPIRConfig.nightlightBrightness);
    motionSensorBrightnessSeekBar.setProgress(mPIRConfig.motionSensorBrightness);
  }

  /**
   * Every widget is wired here and not in onCreateView, because the parent's config has to be
   * copied first and the handlers read the copy.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    PIRConfig originConfig = ((PIRControlFragment) getParentFragment()).currentPIRConfig;
    // Without a parent config the method stops here, so the toolbar gets no menu and no widget
    // gets a listener.
    if(originConfig == null) {
        Log.e(this, "currentPIRConfig is null !");
     return;
    }

    // Edits go to the clone in the static field rather than to the parent's object, and the parent
    // only learns of them through onWrite after a save.
    mPIRConfig = (PIRConfig) originConfig.clone();

    mToolbar.inflateMenu(R.menu.dialog_fragment_pir);
    mToolbar.setOnMenuItemClickListener(
        new Toolbar.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.menu_save) {
              // Sends the whole edited copy; the menu click is always consumed, and closing the
              // dialog waits for the device's write reply.
              deviceController.write("pir_settings", mPIRConfig);
            }
            return true;
          }
        });
    mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
    mToolbar.setNavigationOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            dismiss();
          }
        });

    updateGUI();

    mSwitchNightLightMode.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Toggles change only the local copy, and nothing reaches the device until save.
            mPIRConfig.nightLightEnabled = isChecked ? 1 : 0;
          }
        });

    mSwitchMotionSensorMode.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonValue, boolean isChecked) {
            mPIRConfig.motionSensorEnabled = isChecked ? 1 : 0;
          }
        });

    // Only the release of the thumb matters: the progress becomes a range id in the config, and
    // the switch text is recomputed against the parent's cached lux.
    luminosityThresholdSeekBar.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            // The seekbar is visible for other types too, but only the threshold type lets it
            // change the config.
            if (mType.equals(TYPE_LUMINOSITY_THRESOLD)) {
              PIRControlFragment parentFragment = (PIRControlFragment) getParentFragment();
              mPIRConfig.luminosityThreshold =
                  PIRConfig.getLuxRangeIdFromProgress(seekBar.getProgress());
              updateCurrentLuminosity(parentFragment.currentLuminosity);
            }
          }
        });

    // mode types: 0 = white temperature, 1 = HSV color, otherwise a sequence
    switch (mPIRConfig.nightLightModeType) {
      case 0:
        colorNightlightScene.setImageDrawable(
            new ColorDrawable(
                ColorTemperaturePicker.getColor((int) mPIRConfig.nightLightScene)));
        sequenceNightlightScene.setVisibility(View.GONE);
        break;

      case 1:
        colorNightlightScene.setImageDrawable(
            new ColorDrawable(Color.HSVToColor((float[]) mPIRConfig.nightLightScene)));
        sequenceNightlightScene.setVisibility(View.GONE);
        break;
      default:
        // A sequence is drawn as a left-to-right gradient over all its colors, and the solid
        // swatch is hidden instead of the gradient view.
        Sequence sequence = (Sequence) mPIRConfig.nightLightScene;
        int[] colors = new int[sequence.colors.size()];
        for (int i = 0; i < sequence.colors.size(); ++i) {
          colors[i] = sequence.colors.get(i);
        }
        GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        sequenceNightlightScene.setImageDrawable(grad);
        colorNightlightScene.setVisibility(View.GONE);
        break;
    }

    // The brightness seekbar's thumb and track are tinted with the scene's color so they match the
    // swatch.
    ColorStateList sequenceNightlightSceneColor;
    switch (mPIRConfig.nightLightModeType) {
      case 0:
        sequenceNightlightSceneColor =
            ColorStateList.valueOf(
                ColorTemperaturePicker.getColor((int) mPIRConfig.nightLightScene));
        break;
      case 1:
        sequenceNightlightSceneColor =
            ColorStateList.valueOf(Color.HSVToColor((float[]) mPIRConfig.nightLightScene));
        break;
      default:
        Sequence sequence = (Sequence) mPIRConfig.nightLightScene;
        // A sequence must hold at least seven colors when its preset is 12 and at least four
        // otherwise, because one fixed index is read for the tint.
        if (sequence.preset == 12) {
          sequenceNightlightSceneColor = ColorStateList.valueOf(sequence.colors.get(6));
        } else {
          sequenceNightlightSceneColor = ColorStateList.valueOf(sequence.colors.get(3));
        }
        break;
    }

    AbsSeekBarCompat.setThumbTintList(
        nightlightBrightnessSeekBar, sequenceNightlightSceneColor);
    AbsSeekBarCompat.setProgressTintList(
        nightlightBrightnessSeekBar, sequenceNightlightSceneColor);

    // Both the swatch and the gradient open the same picker with the current mode and scene; it is
    // shown through the child fragment manager, so it is nested inside this dialog.
    colorNightlightScene.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // The program type never opens the picker.
            if (!mType.equals(TYPE_PROGRAM)) {
              SceneDialogFragment.instantiate(
                      mLastScenePage,
                      2,
                      true,
                      mPIRConfig.nightLightModeType,
                      mPIRConfig.nightLightScene,
                      false)
                  .show(getChildFragmentManager(), null);
            }
          }
        });

    sequenceNightlightScene.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (!mType.equals(TYPE_PROGRAM)) {
              SceneDialogFragment.instantiate(
                      mLastScenePage,
                      2,
                      true,
                      mPIRConfig.nightLightModeType,
                      mPIRConfig.nightLightScene,
                      false)
                  .show(getChildFragmentManager(), null);
            }
          }
        });

    // onProgressChanged also fires for programmatic setProgress calls from updateGUI and
    // onFavoriteClick, which keeps the percent text in step.
    nightlightBrightnessSeekBar.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            nightlightBrightnessTextView.setText(
                StringUtils.getAsPercent(nightlightBrightnessSeekBar.getProgress()));
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            // Brightness is stored only when the dialog edits the night light, so in other types
            // dragging this bar changes only its label.
            if (mType.equals(TYPE_NIGHTLIGHT_MODE)) {
              nightlightBrightnessTextView.setText(StringUtils.getAsPercent(seekBar.getProgress()));
              mPIRConfig.nightlightBrightness = seekBar.getProgress();
            }
          }
        });

    // Mirrors the night-light set-up for the motion-sensor scene, swatch, gradient, tint and
    // picker, with the same mode numbering.
    switch (mPIRConfig.motionSensorModeType) {
      case 0:
        colorMotionSensorScene.setImageDrawable(
            new ColorDrawable(
                ColorTemperaturePicker.getColor((int) mPIRConfig.motionSensorScene)));
        sequenceMotionSensorScene.setVisibility(View.GONE);
        break;

      case 1:
        colorMotionSensorScene.setImageDrawable(
            new ColorDrawable(Color.HSVToColor((float[]) mPIRConfig.motionSensorScene)));
        sequenceMotionSensorScene.setVisibility(View.GONE);
        break;
      default:
        Sequence sequence = (Sequence) mPIRConfig.motionSensorScene;
        int[] colors = new int[sequence.colors.size()];
        for (int i = 0; i < sequence.colors.size(); ++i) {
          colors[i] = sequence.colors.get(i);
        }
        GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        sequenceMotionSensorScene.setImageDrawable(grad);
        colorMotionSensorScene.setVisibility(View.GONE);
        break;
    }

    ColorStateList sequenceMotionSceneColor;
    switch (mPIRConfig.motionSensorModeType) {
      case 0:
        sequenceMotionSceneColor =
            ColorStateList.valueOf(
                ColorTemperaturePicker.getColor((int) mPIRConfig.motionSensorScene));
        break;
      case 1:
        sequenceMotionSceneColor =
            ColorStateList.valueOf(Color.HSVToColor((float[]) mPIRConfig.motionSensorScene));
        break;
      default:
        // Same index rule as for the night light: a preset of 12 needs seven or more colors, any
        // other preset needs at least four.
        Sequence sequence = (Sequence) mPIRConfig.motionSensorScene;
        if (sequence.preset == 12) {
          sequenceMotionSceneColor = ColorStateList.valueOf(sequence.colors.get(6));
        } else {
          sequenceMotionSceneColor = ColorStateList.valueOf(sequence.colors.get(3));
        }
        break;
    }

    AbsSeekBarCompat.setThumbTintList(motionSensorBrightnessSeekBar, sequenceMotionSceneColor);
    AbsSeekBarCompat.setProgressTintList(motionSensorBrightnessSeekBar, sequenceMotionSceneColor);

    colorMotionSensorScene.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (!mType.equals(TYPE_PROGRAM)) {
              SceneDialogFragment.instantiate(
                      mLastScenePage,
                      2,
                      true,
                      mPIRConfig.motionSensorModeType,
                      mPIRConfig.motionSensorScene,
                      false)
                  .show(getChildFragmentManager(), null);
            }
          }
        });

    sequenceMotionSensorScene.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (!mType.equals(TYPE_PROGRAM)) {
              SceneDialogFragment.instantiate(
                      mLastScenePage,
                      2,
                      true,
                      mPIRConfig.motionSensorModeType,
                      mPIRConfig.motionSensorScene,
                      false)
                  .show(getChildFragmentManager(), null);
            }
          }
        });

    motionSensorBrightnessSeekBar.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            motionsensorBrightnessTextView.setText(
                StringUtils.getAsPercent(motionSensorBrightnessSeekBar.getProgress()));
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            if (mType.equals(TYPE_MOTION_SENSOR)) {
              motionsensorBrightnessTextView.setText(StringUtils.getAsPercent(seekBar.getProgress()));
              mPIRConfig.motionSensorBrightness = seekBar.getProgress();
            }
          }
        });

    // The seekbar covers 0 to 4 and each step stands for two sensitivity units, so progress 3
    // shows "high" and stores 6.
    motionSensorSensitivitySeekBar.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            motionSensorSensitivityTextView.setText(getMotionSensorSensitivity(motionSensorSensitivitySeekBar.getProgress() * 2));
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            if (mType.equals(TYPE_MOTION_SENSOR)) {
              motionSensorSensitivityTextView.setText(
                  getMotionSensorSensitivity(motionSensorSensitivitySeekBar.getProgress() * 2));
              mPIRConfig.motionSensorSensitivity = seekBar.getProgress() * 2;
            }
          }
        });

    motionSensorTimeoutSeekBar.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress counts tens, and the shown value never falls below the minimum; for example
            // progress 6 shows a duration of 60, while progress 0 shows MIN_TIMEOUT_DURATION.
            progress = motionSensorTimeoutSeekBar.getProgress() * 10;
            progress = (progress < PIRConfig.MIN_TIMEOUT_DURATION)
                    ? PIRConfig.MIN_TIMEOUT_DURATION
                    : progress;
            motionSensorTimeoutTextView.setText(StringUtils.getDurationAsMinSecString(progress));
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            if (mType.equals(TYPE_MOTION_SENSOR)) {
              // Stored in the same clamped form as shown, then divided by ten again, so progress 6
              // stores 6, and a value raised to the minimum stores the minimum divided by ten with
              // integer division.
              int timeout = motionSensorTimeoutSeekBar.getProgress() * 10;
              timeout = (timeout < PIRConfig.MIN_TIMEOUT_DURATION)
                    ? PIRConfig.MIN_TIMEOUT_DURATION
                    : timeout;
              motionSensorTimeoutTextView.setText(StringUtils.getDurationAsMinSecString(timeout));
              mPIRConfig.motionSensorTimeout = timeout / 10;
            }
          }
        });

  }

  /**
   * Empty, since each clickable view here gets its own anonymous listener.
   */
  @Override
  public void onClick(View view) {}

  @Override
  public void onColorTemperatureClick(int slot, int colorTemperature) {
    // Reference comparison matches because onCreate interns the type and the constants are string
    // literals.
    if (mType == TYPE_NIGHTLIGHT_MODE) {
      mLastScenePage = 1;
      // The slot becomes the mode type: slot 1 treats colorTemperature as a packed color and
      // converts it to HSV, and slot 0 keeps it as a temperature.
      mPIRConfig.nightLightModeType = slot;
      float[] hsv = new float[3];

      // Refers to the same array as hsv, so it carries the HSV values that are filled in just
      // below.
      Object scene = (Object) hsv;

      if (mPIRConfig.nightLightModeType == 1) {
        Color.colorToHSV(colorTemperature, hsv);
      }

      // For mode 0 the int is boxed into the Object field, which is why the drawing code casts it
      // back to int; any other slot stores the array, filled only when the slot is 1.
      mPIRConfig.nightLightScene =
          (mPIRConfig.nightLightModeType == 0)
              ? colorTemperature
              : scene;

      if (mPIRConfig.nightLightModeType == 0) {
        colorNightlightScene.setImageDrawable(
            new ColorDrawable(
                ColorTemperaturePicker.getColor((int) mPIRConfig.nightLightScene)));
      } else {
        colorNightlightScene.setImageDrawable(
            new ColorDrawable(Color.HSVToColor((float[]) mPIRConfig.nightLightScene)));
      }

      // The color swatch is forced visible and the gradient hidden, since a sequence may have been
      // shown before.
      colorNightlightScene.setVisibility(View.VISIBLE);
      sequenceNightlightScene.setVisibility(View.GONE);

      ColorStateList sequenceNightlightSceneColor;
      if (mPIRConfig.nightLightModeType == 0) {
        sequenceNightlightSceneColor =
            ColorStateList.valueOf(
                ColorTemperaturePicker.getColor((int) mPIRConfig.nightLightScene));
      } else {
        sequenceNightlightSceneColor =
            ColorStateList.valueOf(Color.HSVToColor((float[]) mPIRConfig.nightLightScene));
      }
      AbsSeekBarCompat.setThumbTintList(
          nightlightBrightnessSeekBar, sequenceNightlightSceneColor);
      AbsSeekBarCompat.setProgressTintList(
          nightlightBrightnessSeekBar, sequenceNightlightSceneColor);
    } else if (mType == TYPE_MOTION_SENSOR) {
      // Same steps as the night-light branch, applied to the motion-sensor fields and seekbar.
      mLastScenePage = 1;
      mPIRConfig.motionSensorModeType = slot;
      float[] hsv = new float[3];

      Object scene = (Object) hsv;

      if (mPIRConfig.motionSensorModeType == 1) {
        Color.colorToHSV(colorTemperature, hsv);
      }

      mPIRConfig.motionSensorScene =
          (mPIRConfig.motionSensorModeType == 0)
              ? colorTemperature
              : scene;

      if (mPIRConfig.motionSensorModeType == 0) {
        colorMotionSensorScene.setImageDrawable(
            new ColorDrawable(
                ColorTemperaturePicker.getColor((int) mPIRConfig.motionSensorScene)));
      } else {
        colorMotionSensorScene.setImageDrawable(
            new ColorDrawable(Color.HSVToColor((float[]) mPIRConfig.motionSensorScene)));
      }

      colorMotionSensorScene.setVisibility(View.VISIBLE);
      sequenceMotionSensorScene.setVisibility(View.GONE);

      ColorStateList motionsensorScene;
      if (mPIRConfig.motionSensorModeType == 0) {
        motionsensorScene =
            ColorStateList.valueOf(
                ColorTemperaturePicker.getColor((int) mPIRConfig.motionSensorScene));
      } else {
        motionsensorScene =
            ColorStateList.valueOf(Color.HSVToColor((float[]) mPIRConfig.motionSensorScene));
      }
      AbsSeekBarCompat.setThumbTintList(motionSensorBrightnessSeekBar, motionsensorScene);
      AbsSeekBarCompat.setProgressTintList(motionSensorBrightnessSeekBar, motionsensorScene);
    }
  }

  /**
   * The listener is registered before the reads so that no reply arrives unheard.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null && getArguments().getString(ARG_TYPE) != null) {
      // Restores the type after recreation; intern() makes it the very object of the matching
      // constant, so the == checks in the scene callbacks can match it.
      mType = getArguments().getString(ARG_TYPE).intern();
    }
    setStyle(STYLE_NO_TITLE, R.style.AppTheme);
    // The controller belongs to the host activity and is reached through the parent fragment, so
    // the fragment must already be attached to its parent here.
    deviceController =
        ((DevicePIRControlActivity) ((PIRControlFragment) getParentFragment()).getActivity())
            .getDeviceController();
    deviceController.registerDeviceListener(mListener);
    // The threshold type asks for the current lux first, then every type asks for the settings,
    // whose reply runs updateGUI or redraws the threshold.
    if (mType == TYPE_LUMINOSITY_THRESOLD) {
      deviceController.read("pir_current_luminosity");
    }
    deviceController.read("pir_settings");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(LAYOUT_ID, container, false);
    ButterKnife.bind(this, view);
    // The threshold bar has six positions, 0 to 5, which map to range ids through
    // PIRConfig.getLuxRangeIdFromProgress and getProgressFromRangeId.
    luminosityThresholdSeekBar.setMax(5);
    motionSensorSensitivitySeekBar.setMax(4);
    // The timeout bar counts in steps of ten, so its maximum is the largest duration divided by
    // ten.
    motionSensorTimeoutSeekBar.setMax(PIRConfig.MAX_TIMEOUT_DURATION / 10);

    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    mHandler.removeCallbacksAndMessages(null);
    // Device replies stop reaching this fragment once its views are gone, because the listener
    // writes to those views.
    deviceController.unregisterDeviceListener(mListener);
  }

  /**
   * A favorite sets the mode, the scene and the brightness together: lightMode 0 takes the white
   * temperature and white brightness, and any other value takes the color brightness and an HSV
   * array that is filled only when lightMode is 1.
   */
  @Override
  public void onFavoriteClick(Favorite favorite) {
    if (mType == TYPE_NIGHTLIGHT_MODE) {
      // Favorites count as picker page 0 for the next scene click.
      mLastScenePage = 0;
      mPIRConfig.nightLightModeType = favorite.lightMode;
      float[] hsv = new float[3];

      if (mPIRConfig.nightLightModeType == 1) {
        Color.colorToHSV(favorite.color, hsv);
      }

      ColorStateList sequenceNightlightSceneColor;
      if (mPIRConfig.nightLightModeType == 0) {
        mPIRConfig.nightLightScene = favorite.whiteTemperature;
        mPIRConfig.nightlightBrightness = favorite.whiteBrightness;
        colorNightlightScene.setImageDrawable(
            new ColorDrawable(
                ColorTemperaturePicker.getColor((int) mPIRConfig.nightLightScene)));
        sequenceNightlightSceneColor =
            ColorStateList.valueOf(
                ColorTemperaturePicker.getColor((int) mPIRConfig.nightLightScene));
      } else {
        mPIRConfig.nightLightScene = hsv;
        mPIRConfig.nightlightBrightness = favorite.colorBrightness;
        colorNightlightScene.setImageDrawable(
            new ColorDrawable(Color.HSVToColor((float[]) mPIRConfig.nightLightScene)));
        sequenceNightlightSceneColor =
            ColorStateList.valueOf(Color.HSVToColor((float[]) mPIRConfig.nightLightScene));
      }

      sequenceNightlightScene.setVisibility(View.GONE);
      colorNightlightScene.setVisibility(View.VISIBLE);
      // Moving the bar also fires its onProgressChanged and updates the percent text; the config
      // already holds the new brightness, because onStopTrackingTouch does not run for
      // programmatic changes.
      nightlightBrightnessSeekBar.setProgress(mPIRConfig.nightlightBrightness);

      AbsSeekBarCompat.setThumbTintList(
          nightlightBrightnessSeekBar, sequenceNightlightSceneColor);
      AbsSeekBarCompat.setProgressTintList(
          nightlightBrightnessSeekBar, sequenceNightlightSceneColor);
    } else if (mType == TYPE_MOTION_SENSOR) {
      // Same steps as the night-light branch, applied to the motion-sensor scene and brightness.
      mLastScenePage = 0;

      mPIRConfig.motionSensorModeType = favorite.lightMode;
      float[] hsv = new float[3];

      if (mPIRConfig.motionSensorModeType == 1) {
        Color.colorToHSV(favorite.color, hsv);
      }

      ColorStateList motionsensorSceneColor;
      if (mPIRConfig.motionSensorModeType == 0) {
        mPIRConfig.motionSensorScene = favorite.whiteTemperature;
        mPIRConfig.motionSensorBrightness = favorite.whiteBrightness;

        colorMotionSensorScene.setImageDrawable(
            new ColorDrawable(
                ColorTemperaturePicker.getColor((int) mPIRConfig.motionSensorScene)));
        motionsensorSceneColor =
            ColorStateList.valueOf(
                ColorTemperaturePicker.getColor((int) mPIRConfig.motionSensorScene));
      } else {
        mPIRConfig.motionSensorScene = hsv;
        mPIRConfig.motionSensorBrightness = favorite.colorBrightness;
        colorMotionSensorScene.setImageDrawable(
            new ColorDrawable(Color.HSVToColor((float[]) mPIRConfig.motionSensorScene)));

        motionsensorSceneColor =
            ColorStateList.valueOf(Color.HSVToColor((float[]) mPIRConfig.motionSensorScene));
      }

      sequenceMotionSensorScene.setVisibility(View.GONE);
      colorMotionSensorScene.setVisibility(View.VISIBLE);
      motionSensorBrightnessSeekBar.setProgress(mPIRConfig.motionSensorBrightness);
      // Sensitivity and timeout are not part of a favorite; both bars are only reset from the
      // config, which also refreshes their labels.
      motionSensorSensitivitySeekBar.setProgress(mPIRConfig.motionSensorSensitivity / 2);
      motionSensorTimeoutSeekBar.setProgress(mPIRConfig.motionSensorTimeout);

      AbsSeekBarCompat.setThumbTintList(motionSensorBrightnessSeekBar, motionsensorSceneColor);
      AbsSeekBarCompat.setProgressTintList(motionSensorBrightnessSeekBar, motionsensorSceneColor);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Choosing a sequence always sets mode type 2 and shows the gradient in place of the swatch; the
   * seekbar tint follows the same preset-based index rule used in onActivityCreated.
   */
  @Override
  public void onSequenceClick(Sequence sequence) {
    if (mType == TYPE_NIGHTLIGHT_MODE) {
      mLastScenePage = 2;

      mPIRConfig.nightLightModeType = 2;
      mPIRConfig.nightLightScene = sequence;
      colorNightlightScene.setVisibility(View.GONE);
      sequenceNightlightScene.setVisibility(View.VISIBLE);

      int[] colors = new int[sequence.colors.size()];
      for (int i = 0; i < sequence.colors.size(); ++i) {
        colors[i] = sequence.colors.get(i);
      }
      GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
      sequenceNightlightScene.setImageDrawable(grad);

      ColorStateList sequenceNightlightSceneColor;
      // Reads the sequence back from the config just stored, so it is the same object that was
      // passed in.
      sequence = (Sequence) mPIRConfig.nightLightScene;
      if (sequence.preset == 12) {
        sequenceNightlightSceneColor = ColorStateList.valueOf(sequence.colors.get(6));
      } else {
        sequenceNightlightSceneColor = ColorStateList.valueOf(sequence.colors.get(3));
      }

      AbsSeekBarCompat.setThumbTintList(
          nightlightBrightnessSeekBar, sequenceNightlightSceneColor);
      AbsSeekBarCompat.setProgressTintList(
          nightlightBrightnessSeekBar, sequenceNightlightSceneColor);
    } else if (mType == TYPE_MOTION_SENSOR) {
      // Same steps as the night-light branch, applied to the motion-sensor fields.
      mLastScenePage = 2;

      mPIRConfig.motionSensorModeType = 2;
      mPIRConfig.motionSensorScene = sequence;
      colorMotionSensorScene.setVisibility(View.GONE);
      sequenceMotionSensorScene.setVisibility(View.VISIBLE);

      int[] colors = new int[sequence.colors.size()];
      for (int i = 0; i < sequence.colors.size(); ++i) {
        colors[i] = sequence.colors.get(i);
      }
      GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
      sequenceMotionSensorScene.setImageDrawable(grad);

      ColorStateList sequenceMotionSensorSceneColor;
      sequence = (Sequence) mPIRConfig.motionSensorScene;
      // A preset of 12 needs at least seven colors and any other preset at least four, or the tint
      // lookup throws.
      if (sequence.preset == 12) {
        sequenceMotionSensorSceneColor = ColorStateList.valueOf(sequence.colors.get(6));
      } else {
        sequenceMotionSensorSceneColor = ColorStateList.valueOf(sequence.colors.get(3));
      }

      AbsSeekBarCompat.setThumbTintList(
          motionSensorBrightnessSeekBar, sequenceMotionSensorSceneColor);
      AbsSeekBarCompat.setProgressTintList(
          motionSensorBrightnessSeekBar, sequenceMotionSensorSceneColor);
    }
  }

  /**
   * The layout and animation are set in onStart because the dialog window exists by then, and both
   * null checks cover a fragment used without a dialog.
   */
  @Override
  public void onStart() {
    super.onStart();
    Dialog dialog = getDialog();
    if (dialog != null) {
      Window window = dialog.getWindow();
      if (window != null) {
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setWindowAnimations(android.R.style.Animation_Dialog);
      }
    }
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
  }

  /**
   * Does nothing unless the fragment is attached, because device replies can arrive after it has
   * left and getString and getContext need a host. A null lux always shows the "will not switch"
   * text and drawable. luminosityThreshold is a range id, so the lux is compared by its range; a
   * lux within the threshold's range counts as switching.
   */
  public void updateCurrentLuminosity(Integer lux) {
    if (isAdded()) {
      // For example, with a threshold id of 3, a lux whose range id is 2 or 3 shows the "will
      // switch" text and the activated drawable, while range 4 shows the other text and drawable.
      if (lux != null && PIRConfig.getLuxRangeIdFromLux(lux) <= mPIRConfig.luminosityThreshold) {
        luminosityThresoldWillOrWillNotTextView.setText(
            StringUtils.fromHtml(getString(R.string.luminosity_thresold_will_switch_text)));
        luminosityThresholdSeekBar.setProgressDrawable(
            ContextCompat.getDrawable(
                getContext(), R.drawable.seekbar_style_motion_detector_activated));
      } else {
        luminosityThresoldWillOrWillNotTextView.setText(
            StringUtils.fromHtml(getString(R.string.luminosity_thresold_will_not_switch_text)));
        luminosityThresholdSeekBar.setProgressDrawable(
            ContextCompat.getDrawable(
                getContext(), R.drawable.seekbar_style_motion_detector_not_activated));
      }
    }
  }

  /**
   * Implemented by the parent fragment, which receives the config the device confirmed after a
   * save; onWrite casts the parent to this type without a check.
   */
  interface PIRSettingsChangeListener {
    void onPIRSettingsChange(PIRConfig pirConfig);
  }
}
