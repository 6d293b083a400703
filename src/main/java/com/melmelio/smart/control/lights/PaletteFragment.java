/*
 * Keeps a light's brightness slider and colour/temperature picker in step with the state of one
 * device item or group, and writes the user's changes back to the device. Incoming values arrive
 * through onRead, onChange and onWrite, which all go to invalidate. They also arrive through a
 * local broadcast receiver that is registered only between onResume and onPause. User changes go
 * through the write methods, which send mesh devices through the activity's Bluefi bridge and
 * write other devices directly. The shared mLightMode field picks the colour set (1) or the white
 * set (0).
 */
package com.melmelio.smart.control.lights;

import app.feature.CommonHelper;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.smart.control.AbsSeekBarCompat;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlApplication;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.widget.ColorTemperaturePicker;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;
import java.util.UUID;

public class PaletteFragment extends DeviceControlFragment implements ColorTemperaturePicker.OnColorTemperatureChangeListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {

  /**
   * Colour shown when the light is in colour mode but no colour has been read. It is also set on
   * the picker at startup when the light supports colour.
   */
  public static final int DEFAULT_COLOR = -1;

  @BindView(R.id.brightness_seekbar)
  public SeekBar mBrightnessSeekBar;

  /**
   * ButterKnife does not bind this field. onViewCreated looks it up, so it is null until then.
   */
  public ColorTemperaturePicker mColorTemperaturePicker;

  public final int LAYOUT_ID = R.layout.fragment_palette;

  /**
   * Set to 100 in onActivityCreated for white lights that have no temperature property; otherwise
   * it stays 0. invalidate shows it when no temperature has been read.
   */
  public int mTemperature;
  /**
   * 1 is colour mode and 0 is white mode. Any other light_mode value clears the picker thumb. The
   * mode decides which brightness property writeBrightness targets, and whether writeColor and
   * writeTemperature must also send the slider's brightness.
   */
  public int mLightMode;

  @BindView(R.id.add_to_favorites)
  public Button add_to_favorites;

  public PaletteFragment() {
    // The receiver is built in the constructor so it exists before onResume registers it. It acts
    // only on broadcasts about the device this fragment shows.
    this.mReceiverLocal = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Device device = intent.getParcelableExtra("DEVICE");
        // This branch matches when the broadcast carries a light mode and its device is either the
        // shown device item or the only member of a shown group. A group with two or more devices
        // never matches it.
        if (intent.hasExtra("LIGHT_MODE") && ((getItem() instanceof DeviceItem && ((DeviceItem) getItem()).device.equals(device)) ||
                (getItem().isGroup() && ((GroupItem) getItem()).deviceItems.size() == 1 && ((GroupItem) getItem()).deviceItems.contains(new DeviceItem(device))))) {
          int lightMode = intent.getIntExtra("LIGHT_MODE", 0);
          if (lightMode == 1) {
            // Each control is left alone if the user released it within the last 400 ms, as
            // recorded by ViewUtils.setTime in onStopTrackingTouch. This keeps a stale broadcast
            // from pulling the control back. Missing extras default to colour brightness 10 and
            // colour 0.
            if (System.currentTimeMillis() - ViewUtils.getTime(mBrightnessSeekBar) > 400) {
              mBrightnessSeekBar.setProgress(intent.getIntExtra("COLOR_BRIGHTNESS", 10));
            }
            if (System.currentTimeMillis() - ViewUtils.getTime(mColorTemperaturePicker) > 400) {
              mColorTemperaturePicker.setColor(intent.getIntExtra("COLOR", 0));
            }
          } else {
            if (System.currentTimeMillis() - ViewUtils.getTime(mBrightnessSeekBar) > 400) {
              mBrightnessSeekBar.setProgress(intent.getIntExtra("WHITE_BRIGHTNESS", 1));
            }
            if (System.currentTimeMillis() - ViewUtils.getTime(mColorTemperaturePicker) > 400) {
              // -1 means the broadcast carries no temperature, and the picker keeps its current
              // value.
              int temp = intent.getIntExtra("WHITE_TEMPERATURE", -1);
              if (temp >= 0) {
                mColorTemperaturePicker.setTemperature(temp);
              }
            }
          }
        } else if (getItem() instanceof DeviceItem && DeviceUtils.isGatewareDevice(device)
            && device.equals(((DeviceItem) getItem()).device)) {
          // Only the first controller is used. The gateware controller may sit inside a Bluefi or
          // mesh controller, or be the controller itself.
          DeviceController controller = getControllers().get(0);
          GatewareController gatewareController = null;
          if (controller instanceof BluefiController) {
            BluefiController b_controller = (BluefiController) controller;
            gatewareController = b_controller.getGatewareController();
          } else if (controller instanceof MeshController) {
            MeshController b_controller = (MeshController) controller;
            gatewareController = b_controller.getGatewareController();
          } else if (controller instanceof GatewareController) {
            gatewareController = (GatewareController) controller;
          } else {
            Log.e(PaletteFragment.class.getSimpleName(), CommonHelper.startBuilder("onReceive() HOUSTON wrong controller here : ").append(controller.getClass().getName()).toString());
            return;
          }

          if (mBrightnessSeekBar == null) {
            Log.e(PaletteFragment.class.getSimpleName(), "onReceive() mBrightnessSeekBar SeekBar is null");
            return;
          }

          if (gatewareController == null) {
            Log.e(PaletteFragment.class.getSimpleName(), "onReceive() controller is null");
            return;
          }

          // Gateware values wait 1500 ms after a user touch, longer than the 400 ms used for
          // broadcast extras.
          if (System.currentTimeMillis() - ViewUtils.getTime(mBrightnessSeekBar) > 1500) {
            mBrightnessSeekBar.setProgress(gatewareController.readBrightness());
          }

          int read = gatewareController.readLightMode();
          if (read == 1) {
            if (System.currentTimeMillis() - ViewUtils.getTime(mColorTemperaturePicker) > 1500) {
              mColorTemperaturePicker.setColor(gatewareController.readColor());
            }
          } else if (read == 0) {
            // White temperature value
            if (device.getProperties().contains("white_temperature")) {
              if (System.currentTimeMillis() - ViewUtils.getTime(mColorTemperaturePicker) > 1500) {
                mColorTemperaturePicker.setTemperature(gatewareController.readTemperature());
              }
            }
          }
        }
      }
    };
  }

  public final BroadcastReceiver mReceiverLocal;

  /**
   * Shows one property value from a controller on the matching control, with the same 400 ms
   * hold-off after a touch. values[0] must be an Integer. A light_mode value re-applies the cached
   * values of the newly active set by calling itself again with the controller's getValues
   * results.
   */
  private void invalidate(DeviceController controller, String property, Object... values) {
    if ("white_brightness".equals(property)) {
      if (System.currentTimeMillis() - ViewUtils.getTime(mBrightnessSeekBar) > 400) {
        int value = (Integer) values[0];
        mBrightnessSeekBar.setProgress(value);
      }
    } else if ("white_temperature".equals(property)) {
      if (System.currentTimeMillis() - ViewUtils.getTime(mColorTemperaturePicker) > 400) {
        int value = (Integer) values[0];
        mColorTemperaturePicker.setTemperature(value);
      }
    } else if ("color_brightness".equals(property)) {
      if (System.currentTimeMillis() - ViewUtils.getTime(mBrightnessSeekBar) > 400) {
        int value = (Integer) values[0];
        mBrightnessSeekBar.setProgress(value);
      }
    } else if ("color".equals(property)) {
      if (System.currentTimeMillis() - ViewUtils.getTime(mColorTemperaturePicker) > 400) {
        int value = (Integer) values[0];
        mColorTemperaturePicker.setColor(value);
      }
    } else if ("light_mode".equals(property)) {
      // For example, light_mode 0 with no cached white_temperature shows mTemperature (100 for
      // white-only lights). light_mode 1 with no cached colour shows DEFAULT_COLOR.
      mLightMode = (Integer) values[0];
      if (mLightMode == 0) {
        Object[] data = controller.getValues("white_brightness");
        if (data != null) {
          invalidate(controller, "white_brightness", data);
        }
        data = controller.getValues("white_temperature");
        if (data != null) {
          invalidate(controller, "white_temperature", data);
        } else {
          invalidate(controller, "white_temperature", mTemperature);
        }
      } else if (mLightMode == 1) {
        Object[] data = controller.getValues("color_brightness");
        if (data != null) {
          invalidate(controller, "color_brightness", data);
        }
        data = controller.getValues("color");
        if (data != null) {
          invalidate(controller, "color", data);
        } else {
          invalidate(controller, "color", DEFAULT_COLOR);
        }
      } else {
        // If we don't have any mode info, we remove the cursor
        removeCursor();
      }
    }
  }

  private void removeCursor() {
    mColorTemperaturePicker.removeThumb();
  }

  /**
   * Sends the slider value to every controller and picks the property from what each light
   * supports. A light with both colour and white brightness gets the property of the current mode.
   * A light without colour gets white_brightness, and a colour light without white brightness gets
   * color_brightness. For example, progress 60 with mLightMode 1 on a light with both writes
   * color_brightness 60.
   */
  private void writeBrightness(int progress) {

    DeviceControlActivity activity = (DeviceControlActivity) getActivity();
    // When the Bluefi bridge is present and mesh is enabled, the activity updates mesh devices
    // once for both brightness properties. The loop then skips those devices so they are not
    // written twice.
    boolean viaBluefiBridge = activity.getBluefiBridgeDeviceController() != null && DeviceManager.getInstance().isMeshEnabled();
    if (viaBluefiBridge) {
      activity.handleMeshPropertyUpdateViaBluefiDevice("color_brightness", progress);
      activity.handleMeshPropertyUpdateViaBluefiDevice("white_brightness", progress);
    }

    for (DeviceController controller : getControllers()) {
      // Mesh devices are updated through the Bluefi bridge
      if (viaBluefiBridge && DeviceUtils.isMeshDevice(controller.getDevice())) {
        continue;
      }
      boolean hasColor = CommonHelper.hasProperty(controller, "color");
      boolean hasWhiteBrightness = CommonHelper.hasProperty(controller, "white_brightness");
      if (hasColor && hasWhiteBrightness) {
        if (mLightMode == 1) {
          controller.write("color_brightness", progress);
        } else {
          controller.write("white_brightness", progress);
        }
      } else if (!hasColor) {
        controller.write("white_brightness", progress);
      } else {
        controller.write("color_brightness", progress);
      }
    }
  }

  /**
   * When the light is not already in colour mode, the current slider value is first written as
   * color_brightness so the light keeps the brightness shown. Lights without a colour property
   * only get light_mode 1. mLightMode is set to 1 after the loop, so every controller in the loop
   * sees the same earlier mode.
   */
  private void writeColor(int color) {
    DeviceControlActivity activity = (DeviceControlActivity) getActivity();
    boolean viaBluefiBridge = activity.getBluefiBridgeDeviceController() != null && DeviceManager.getInstance().isMeshEnabled();
    if (viaBluefiBridge) {
      activity.handleMeshPropertyUpdateViaBluefiDevice("color", color);
      activity.handleMeshPropertyUpdateViaBluefiDevice("color_brightness", mBrightnessSeekBar.getProgress());
    }

    for (DeviceController controller : getControllers()) {
      // Mesh devices are updated through the Bluefi bridge
      if (viaBluefiBridge && DeviceUtils.isMeshDevice(controller.getDevice())) {
        continue;
      }

      if (mLightMode != 1) {
        controller.write("color_brightness", mBrightnessSeekBar.getProgress());
      }

      if (CommonHelper.hasProperty(controller, "color")) {
        controller.write("color", color);
      } else {
        controller.write("light_mode", 1);
      }


    }
    mLightMode = 1;
  }

  /**
   * Works like writeColor, but for white. When the light is in another mode, the slider value is
   * written as white_brightness first. Then every controller not served by the bridge gets the
   * temperature and light_mode 0, and mLightMode becomes 0 afterwards.
   */
  private void writeTemperature(int temperature) {
    DeviceControlActivity activity = (DeviceControlActivity) getActivity();
    boolean viaBluefiBridge = activity.getBluefiBridgeDeviceController() != null && DeviceManager.getInstance().isMeshEnabled();
    if (viaBluefiBridge) {
      activity.handleMeshPropertyUpdateViaBluefiDevice("white_brightness", mBrightnessSeekBar.getProgress());
      activity.handleMeshPropertyUpdateViaBluefiDevice("white_temperature", temperature);
    }

    for (DeviceController controller : getControllers()) {
      // Mesh devices are updated through the Bluefi bridge
      if (viaBluefiBridge && DeviceUtils.isMeshDevice(controller.getDevice())) {
        continue;
      }

      if (mLightMode != 0) {
        controller.write("white_brightness", mBrightnessSeekBar.getProgress());
      }

      controller.write("white_temperature", temperature);
      controller.write("light_mode", 0);
    }
    mLightMode = 0;
  }

  /**
   * Attaching listeners here relies on onCreateView and onViewCreated having already found both
   * controls. The properties of all controllers are merged into one list, which decides which
   * picker sections are enabled.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    mColorTemperaturePicker.setOnColorTemperatureChangeListener(this);
    mBrightnessSeekBar.setOnSeekBarChangeListener(this);

    add_to_favorites.setOnClickListener(this);

    ArrayList<String> properties = new ArrayList<>();
    for (DeviceController controller : getControllers()) {
      properties.addAll(controller.getDevice().getProperties());

      if (controller.isConnected()) {
        // Attempt to read values when onConnected might have been called before.
        onConnected(controller);
      } else {
        // The cast to BluefiController happens only after isBluefiDevice confirms the device type.
        if (controller.getDevice().isBluefiDevice() && ((BluefiController) controller).isWifiConnected()) {
          // Bluefi devices reachable over wifi are initialized here as well.
          onConnected(controller);
        }
      }
    }

    // White-only lights without temperature control use a fixed temperature
    if (properties.contains("white_brightness") && !properties.contains("white_temperature")) {
      mTemperature = 100;
    }

    if (properties.contains("color")) {
      mColorTemperaturePicker.setColorEnabled(true);
      mColorTemperaturePicker.setColor(DEFAULT_COLOR);
    } else {
      mColorTemperaturePicker.setColorEnabled(false);
    }

    if (properties.contains("white_brightness")) {
      if (properties.contains("white_temperature")) {
        mColorTemperaturePicker.setTemperatureEnabled(true, -1);
      } else {
        mColorTemperaturePicker.setTemperatureEnabled(true, mTemperature);
      }
      mColorTemperaturePicker.setTemperature(mTemperature);
    } else {
      mColorTemperaturePicker.setTemperatureEnabled(false, -1);
    }
  }

  /**
   * onChange, onRead and onWrite all route to invalidate. Device notifications, read results and
   * echoes of this fragment's own writes therefore update the controls the same way.
   */
  @Override
  public void onChange(DeviceController controller, String property, Object... values) {
    invalidate(controller, property, values);
  }

  @Override
  public void onClick(View view) {

    // Asks for a favourite name, then stores the current mode, temperature, colour and slider
    // value as a new favorites row under a random UUID.
    final AppCompatEditText e = new AppCompatEditText(getActivity());
    e.setHint(R.string.favorite);

    int padding = getResources().getDimensionPixelSize(R.dimen.dialog_edit_text_padding);
    new AlertDialog.Builder(getActivity())
            .setTitle(R.string.favorite_name)
            .setView(e, padding, padding, padding, padding)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
                // Content values
                ContentValues values = new ContentValues();
                String uuid = UUID.randomUUID().toString();
                values.put("uuid", uuid);
                // If the field is empty, the hint text is used as the name.
                CharSequence name = e.length() > 0 ? e.getText().toString() : e.getHint().toString();
                values.put("name", name.toString());
                values.put("lightMode", mLightMode);
                int whiteTemperature = mColorTemperaturePicker.getTemperature(),
                        color = mColorTemperaturePicker.getColor(),
                        brightness = mBrightnessSeekBar.getProgress();
                // A temperature of -1, meaning none is selected, is stored as 0. The one slider
                // value is saved as both the white and the colour brightness.
                values.put("whiteTemperature", whiteTemperature == -1 ? 0 : whiteTemperature);
                values.put("whiteBrightness", brightness);
                values.put("color", color == 0 ? 0 : color);
                values.put("colorBrightness", brightness);
                databaseHelper.insert("favorites", values);
                // The helper is closed right after the single insert.
                databaseHelper.close();

              }
            }).show();

  }

  /**
   * Tints the slider with the chosen colour. A user change is written only when
   * ViewUtils.canWriteProperty allows it. A change that does not come from the user comes from a
   * device read and only records colour mode.
   */
  @Override
  public void onColorChanged(ColorTemperaturePicker picker, int color, boolean fromUser) {
    mColorTemperaturePicker.addThumb();
    ColorStateList colorStateList = ColorStateList.valueOf(color);
    AbsSeekBarCompat.setThumbTintList(mBrightnessSeekBar, colorStateList);
    AbsSeekBarCompat.setProgressTintList(mBrightnessSeekBar, colorStateList);
    if (fromUser) {
      if (ViewUtils.canWriteProperty(picker)) {
        writeColor(color);
      }
    } else {
      // It is a read operation.
      mLightMode = 1;
    }
  }

  /**
   * Requests all five light properties. The results come back through onRead and then invalidate.
   */
  @Override
  public void onConnected(DeviceController controller) {
    controller.read("white_brightness");
    controller.read("white_temperature");
    controller.read("color_brightness");
    controller.read("color");
    controller.read("light_mode");
  }

  @Override
  public void onMtuChanged(int mtu, int status) {

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(LAYOUT_ID, container, false);
    ButterKnife.bind(this, root);
    return root;
  }

  /**
   * The receiver is unregistered here and registered again in onResume, so broadcasts are handled
   * only while the fragment is resumed.
   */
  @Override
  public void onPause() {
    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiverLocal);
    super.onPause();
  }

  /**
   * While the thumb moves, only user changes that canWriteProperty allows are sent. The final
   * value is always sent in onStopTrackingTouch.
   */
  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    if (fromUser && ViewUtils.canWriteProperty(seekBar)) {
      writeBrightness(progress);
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {

  }

  @Override
  public void onRead(DeviceController controller, String property, Object... values) {
    invalidate(controller, property, values);
  }

  @Override
  public void onResume() {
    super.onResume();

    LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiverLocal,
            new IntentFilter(SmartControlApplication.class.getName()));

  }

  @Override
  public void onStartTrackingTouch(ColorTemperaturePicker picker) {

  }

  /**
   * Records the release time that the receiver and invalidate use for their hold-off, then sends
   * the final selection. A non-zero colour takes priority over the temperature. If the colour is 0
   * and the temperature is -1, nothing is written and no event is logged.
   */
  @Override
  public void onStopTrackingTouch(ColorTemperaturePicker picker) {
    ViewUtils.setTime(picker, System.currentTimeMillis());
    int color = mColorTemperaturePicker.getColor();
    int temperature = mColorTemperaturePicker.getTemperature();
    if (color != 0) {
      writeColor(color);
      Answers.getInstance().logCustom(new CustomEvent("Palette"));
    } else if (temperature != -1) {
      writeTemperature(temperature);
      Answers.getInstance().logCustom(new CustomEvent("Palette"));
    }
  }

  /**
   * hue is the temperature position. It is turned into a colour only to tint the slider;
   * writeTemperature sends the raw value.
   */
  @Override
  public void onTemperatureChanged(ColorTemperaturePicker picker, int hue, boolean fromUser) {
    mColorTemperaturePicker.addThumb();
    int color = ColorTemperaturePicker.getColor(hue);
    ColorStateList colorStateList = ColorStateList.valueOf(color);
    AbsSeekBarCompat.setThumbTintList(mBrightnessSeekBar, colorStateList);
    AbsSeekBarCompat.setProgressTintList(mBrightnessSeekBar, colorStateList);
    if (fromUser) {
      if (ViewUtils.canWriteProperty(picker)) {
        writeTemperature(hue);
      }
    } else {
      // It is a read operation.
      mLightMode = 0;
    }
  }

  /**
   * Runs after onCreateView has bound the views. This is the only place the picker is looked up.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    mColorTemperaturePicker = (ColorTemperaturePicker) view.findViewById(R.id.color_temperature);
    mBrightnessSeekBar = (SeekBar) view.findViewById(R.id.brightness_seekbar);
  }

  @Override
  public void onWrite(DeviceController controller, String property, Object... values) {
    invalidate(controller, property, values);
  }

  /**
   * Stores the release time before writing, so updates that arrive within the hold-off do not
   * replace the value just sent.
   */
  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    ViewUtils.setTime(seekBar, System.currentTimeMillis());
    writeBrightness(mBrightnessSeekBar.getProgress());
    Answers.getInstance().logCustom(new CustomEvent("Brightness"));
  }
}
