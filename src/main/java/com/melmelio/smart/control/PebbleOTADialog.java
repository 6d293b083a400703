/*
 * Shows a non-cancelable dialog that waits until the device with the given uuid appears in a scan,
 * then connects to it and runs a fixed timed sequence on that one controller: it sets the home
 * mesh credentials, saves, sends a switch command, and finally removes the device's uuid key from
 * the OTA preferences and disconnects. Call init(), which builds and shows the dialog; create() is
 * where the show listener and the scan listener get attached. The view fields are looked up in
 * onShow and are used only after that. Either dialog button goes to onClick, which tears
 * everything down.
 */
package com.melmelio.smart.control;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.impl.AwoxSmartSwitchController;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.CredentialsUtils;

import java.util.Map;

public class PebbleOTADialog extends AlertDialog.Builder implements DeviceController.DeviceListener, DialogInterface.OnShowListener, DeviceScanner.OnScanListener, View.OnClickListener {

  /**
   * Shared preferences file whose entry keyed by the device uuid is removed at the end of the
   * timed sequence.
   */
  public static final String PREF_NAME = "OTA_PREF";
  public Button mBtn;
  public ProgressBar mProgressBar;
  public FloatingActionButton mPowerState;
  public DeviceScanner mScanner;
  public String mUuid;
  public AwoxSmartSwitchController mController;
  public Activity mContext;
  public AlertDialog mAlertDialog;
  /**
   * Set by the first onConnected, so reconnections made by onDisconnected do not schedule the
   * timed sequence a second time.
   */
  public boolean tokenConnect;
  /**
   * Every timed step is posted to this main-looper handler, so onClick can cancel all pending
   * steps at once with removeCallbacksAndMessages(null).
   */
  private final Handler mHandler = new Handler(Looper.getMainLooper());

  @SuppressLint("InflateParams")
  public PebbleOTADialog(Activity context, String uuid) {
    super(context);

    mContext = context;
    mUuid = uuid;

    // Back and outside touches do not close the dialog; only the layout's cancel and finish
    // buttons do, through onClick.
    setCancelable(false);
    setTitle(R.string.firmware_update);
    setIcon(R.mipmap.ic_launcher);

    mScanner = DeviceScanner.getInstance();

    // The view is inflated with a null parent because the dialog supplies its container later,
    // which is why the lint warning is suppressed.
    View dialogLayout = context.getLayoutInflater().inflate(R.layout.dialog_update_pebble, null);

    setView(dialogLayout);
  }

  @Override
  public AlertDialog create() {
    // The listeners are attached here because the AlertDialog only exists after super.create();
    // registering for scans here means onScan starts only once a dialog has been built.
    mAlertDialog = super.create();
    mAlertDialog.setOnShowListener(this);
    mScanner.registerOnScanListener(this);

    return mAlertDialog;
  }

  public void init() {
    create().show();
  }

  @Override
  public void onClick(View view) {
    // Teardown order: close the dialog, stop taking scan results, cancel pending timed steps, then
    // release the controller if one was created.
    mAlertDialog.dismiss();
    mScanner.unregisterOnScanListener(this);
    mHandler.removeCallbacksAndMessages(null);
    // The controller is null when no matching device was scanned before the button was pressed.
    if (mController != null) {
      mController.unregisterDeviceListener(this);
      mController.disconnect();
    }
  }

  @Override
  public void onConnected(DeviceController controller) {

    if (!tokenConnect) {
      tokenConnect = true;

        // Timed steps after the first connection: credentials, save, switch on, then clean up.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Map<String, String> meshCredentials = CredentialsUtils.getCredentialsWithInit(mContext);
                String meshName = meshCredentials.get("MESH_NAME");
                String meshPassword = meshCredentials.get("MESH_PASSWORD");
                mController.setHomeMeshCredentials(meshName, meshPassword);
            }
        }, 2000);

        // The delays count from the connection, not from the previous step: 2 s, 6 s, 12 s and 14
        // s leave gaps of 4 s, 6 s and 2 s between the steps.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mController.saveCurrent();
            }
        }, 6000);

          mHandler.postDelayed(new Runnable() {
              @Override
              public void run() {
                  mController.write("switch_command", 1);
              }
          }, 12000);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The final step is the only place the preference key is cleared. The listener is
                // removed before disconnect(), so this disconnection does not reach onDisconnected
                // and trigger a reconnect.
                mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove(mController.getDevice().uuid).apply();
                mController.unregisterDeviceListener(PebbleOTADialog.this);
                mController.disconnect();
                toggleFab();
            }
        }, 14000);
    }
  }

  /**
   * Swaps the progress bar for the finish button and power state view; it needs onShow to have
   * filled these fields.
   */
  private void toggleFab() {
    mBtn.setVisibility(View.VISIBLE);
    mProgressBar.setVisibility(View.GONE);
    mPowerState.setVisibility(View.VISIBLE);
  }

  @Override
  public void onDisconnected(DeviceController controller, int... errors) {
    // Reconnects after every disconnection while this listener is registered. The intentional
    // disconnects in onClick and in the final step unregister the listener first.
    mController.connect();
  }

  @Override
  public void onScanStarted(DeviceScanner scanner) {
    // ignored
  }

  @Override
  public void onScanFinished(DeviceScanner scanner) {
    // ignored
  }

  @Override
  public void onScan(DeviceScanner scanner, Device device) {
    // The null check lets only the first matching scan result build a controller; later results
    // for the same uuid are ignored.
    if (device.uuid.equals(mUuid) && mController == null) {
      mController = new AwoxSmartSwitchController(device);
      mController.registerDeviceListener(this);
      mController.connect();
    }
  }

  @Override
  public void onShow(DialogInterface dialog) {
    // The cancel button may be missing from the layout, hence the null check below; the finish
    // button is used without one.
    Button negativeBtn = (Button) mAlertDialog.findViewById(R.id.cancel);

    mBtn = (Button) mAlertDialog.findViewById(R.id.finish);
    mProgressBar = (ProgressBar) mAlertDialog.findViewById(R.id.progress_bar);
    mPowerState = (FloatingActionButton) mAlertDialog.findViewById(R.id.power_state);

    mBtn.setOnClickListener(this);
    if (negativeBtn != null)
      negativeBtn.setOnClickListener(this);
  }

  @Override
  public void onMtuChanged(int newMtu, int status) {
    // ignored
  }

  @Override
  public void onWrite(DeviceController controller, String command, Object... args) {
    // ignored
  }

  @Override
  public void onRead(DeviceController controller, String command, Object... args) {
    // ignored
  }

  @Override
  public void onChange(DeviceController controller, String command, Object... args) {
    // ignored
  }
}
