/*
 * Lets the user send a timed "rescue_pebble" command to a home-mesh device with firmware of at
 * least 1.2. onCreate picks a controller from the connected one or the DeviceManager's scanned
 * devices, and onScan can supply one later. A button press sets mIsRescuePebbleStarted and calls
 * startRescuePebbleMode. That method writes the command directly or connects first, in which case
 * onConnected writes it. Once onWrite confirms the command, the controller is released and a 15 s
 * countdown fills the progress bar. Two 10 s watchdogs reset the screen when no device takes the
 * request or a connection stalls.
 */
package com.melmelio.smart.control;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.Mesh;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.MeshUtils;

public class RescuePebbleActivity extends ToolbarActivity implements View.OnClickListener, DeviceScanner.OnScanListener, DeviceController.DeviceListener {

  /**
   * Rescue length in seconds: it is sent as the command argument and, times 1000, gives the 15000
   * ms countdown.
   */
  public static final int RESCUE_PEBBLE_DURATION = 15;

  public DeviceController mDeviceController;
  public DeviceScanner mScanner;
  public Button mStartRescuePebble;
  public LinearLayout mLayoutButton;
  public ProgressBar mProgressBar;
  public TextView mError;
  public TextView mHelp;
  public CountDownTimer mCountDownTimer;
  /**
   * True from a button press until startRescuePebbleMode takes the request, or until a watchdog, a
   * disconnection or the end of the countdown clears it.
   */
  public boolean mIsRescuePebbleStarted;

  @Override
  public String[] onRegisterScanner() {
    return new String[]{"BLE_SCANNER"};
  }

  @Override
  public void setContentView() {
    setContentView(R.layout.activity_rescue_pebble);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The list holds only the header row through ViewAdapter, so the header's widgets are looked
    // up on that inflated view and not on the activity.
    RecyclerView recyclerView = (RecyclerView) findViewById(android.R.id.list);
    View view = LayoutInflater.from(this).inflate(R.layout.activity_rescue_pebble_header, recyclerView, false);
    recyclerView.setAdapter(new ViewAdapter(view));

    mStartRescuePebble = (Button) view.findViewById(R.id.start_rescue_pebble);
    mStartRescuePebble.setOnClickListener(this);
    mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
    mLayoutButton = (LinearLayout) view.findViewById(R.id.layout_button);
    mError = (TextView) view.findViewById(R.id.error);
    mHelp = (TextView) view.findViewById(R.id.help);

    ImageView cover = (ImageView) findViewById(R.id.cover);
    cover.setImageResource(R.drawable.cover_rescue_pebble);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // With no stored mesh devices there is nothing to rescue, so the button is hidden and the
    // no-mesh error is shown.
    if (MeshUtils.getMeshDevicesCount(RescuePebbleActivity.this, false) != 0) {
      mScanner = DeviceScanner.getInstance();
      mScanner.registerOnScanListener(this);

      boolean isRescuePebbleSupported = false;
      DeviceController deviceController = DeviceManager.getInstance().getConnectedController();
      // The connected controller is used only if it exists, is connected and qualifies; otherwise
      // the devices already in the DeviceManager's map are searched.
      if (deviceController == null || !deviceController.isConnected() || !isRescuePebbleSupported(deviceController.getDevice())) {
        for (Device device : DeviceManager.getInstance().getScannedDeviceToControllerMap().keySet()) {
          // Only valid mesh devices named after the stored home mesh count. An out-of-date one
          // sets the error text, but the loop keeps looking for a device that qualifies.
          if (device.isValid() && DeviceUtils.isMeshDevice(device) && device.friendlyName.equals(getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE).getString("mesh_name", ""))) {
            if (isRescuePebbleSupported(device)) {
              isRescuePebbleSupported = true;
              mDeviceController = DeviceManager.getInstance().getController(device, false);
              break;
            } else {
              mError.setText(getString(R.string.rescue_pebble_device_out_of_date));
            }
          }
        }
      } else {
        isRescuePebbleSupported = true;
        mDeviceController = deviceController;
      }

      mStartRescuePebble.setEnabled(isRescuePebbleSupported);
      mStartRescuePebble.setActivated(isRescuePebbleSupported);

      if (!isRescuePebbleSupported) {
        mLayoutButton.setVisibility(View.GONE);
        mError.setVisibility(View.VISIBLE);
      }
    } else {
      mLayoutButton.setVisibility(View.GONE);
      mError.setText(getString(R.string.rescue_pebble_no_mesh_device));
      mError.setVisibility(View.VISIBLE);
    }
  }

  // Supported for mesh devices of the home mesh with firmware 1.2 or later.
  private boolean isRescuePebbleSupported(Device device) {
    boolean supported = false;

    if (DeviceUtils.isMeshDevice(device) && device.friendlyName.equals(getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE).getString("mesh_name", ""))) {
      String firmwareVersion = DeviceUtils.getFirmwareVersion(device);
      if (firmwareVersion != null) {
        String[] values = firmwareVersion.split("\\.");
        // Major is compared first, then minor: "2.0" passes on major alone, "1.2.5" passes because
        // 1 == 1 and 2 >= 2, and "0.9" fails. A major of exactly 1 needs a minor part to be
        // present.
        supported = Integer.parseInt(values[0]) > 1 || (Integer.parseInt(values[0]) == 1 && Integer.parseInt(values[1]) >= 2);
      }
    }
    return supported;
  }

  @Override
  public void onDestroy() {
    // Cancelling the timer keeps onTick and onFinish from touching views after the activity is
    // gone.
    super.onDestroy();

    if (mScanner != null)
      mScanner.unregisterOnScanListener(this);
    if (mDeviceController != null) {
      mDeviceController.unregisterDeviceListener(this);
      mDeviceController.disconnect();
    }
    DeviceManager.getInstance().reset();

    if (mCountDownTimer != null)
      mCountDownTimer.cancel();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onClick(View v) {
    // The button stays disabled while the request is pending.
    mStartRescuePebble.setEnabled(false);
    mStartRescuePebble.setActivated(false);
    mProgressBar.setVisibility(View.VISIBLE);
    mProgressBar.setIndeterminate(true);
    mHelp.setVisibility(View.GONE);
    // The text is preset so that the 10 s watchdog shows "no device found" if nothing takes the
    // request.
    mError.setText(getString(R.string.rescue_pebble_no_device_found));
    mIsRescuePebbleStarted = true;

    // startRescuePebbleMode clears the flag once it takes the request, so a flag still set after
    // 10 s means no controller was found.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        if (mIsRescuePebbleStarted) {
          mStartRescuePebble.setEnabled(false);
          mStartRescuePebble.setActivated(false);
          mProgressBar.setVisibility(View.INVISIBLE);
          mLayoutButton.setVisibility(View.GONE);
          mError.setVisibility(View.VISIBLE);
          mIsRescuePebbleStarted = false;
        }
      }
    }, 10000);

    // Does nothing while no controller is held; onScan calls it again when a qualifying device
    // appears.
    startRescuePebbleMode();
  }

  private void startRescuePebbleMode() {
    if (mIsRescuePebbleStarted && (mDeviceController != null)) {
      // Clearing the flag marks the request as taken, so the first watchdog and later onScan calls
      // leave the screen alone.
      mIsRescuePebbleStarted = false;
      mDeviceController.registerDeviceListener(this);
      if (mDeviceController.isConnected())
        mDeviceController.write("rescue_pebble", RESCUE_PEBBLE_DURATION);
      else {
        mDeviceController.connect();

        // Second watchdog: if the controller is still connecting after 10 s, it is dropped, the
        // button is re-enabled and a failure toast is shown. Clearing mDeviceController lets
        // onScan choose a device again.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            if ((mDeviceController != null) && mDeviceController.isConnecting()) {
              if (null != mDeviceController) {
                mDeviceController.unregisterDeviceListener(RescuePebbleActivity.this);
                mDeviceController.disconnect();
                mDeviceController = null;
              }
              mStartRescuePebble.setEnabled(true);
              mStartRescuePebble.setActivated(true);
              mProgressBar.setVisibility(View.INVISIBLE);
              Toast.makeText(RescuePebbleActivity.this, R.string.rescue_pebble_failed, Toast.LENGTH_LONG).show();
            }
          }
        }, 10000);
      }
    }
  }

  @Override
  public void onConnected(final DeviceController controller) {
    // Runs for each connection while registered; startRescuePebbleMode registers this listener
    // before connecting.
    controller.write("rescue_pebble", RESCUE_PEBBLE_DURATION);
  }

  @Override
  public void onDisconnected(DeviceController controller, int... errors) {
    // Any disconnection while registered counts as a failure and resets the screen. onWrite
    // unregisters before its own disconnect, so a successful rescue does not arrive here.
    controller.unregisterDeviceListener(this);
    mDeviceController = null;
    mStartRescuePebble.setEnabled(true);
    mStartRescuePebble.setActivated(true);
    mProgressBar.setVisibility(View.INVISIBLE);
    Toast.makeText(RescuePebbleActivity.this, R.string.rescue_pebble_failed, Toast.LENGTH_LONG).show();
    mIsRescuePebbleStarted = false;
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
    // Scan results are used only while no controller is held, so once one is chosen further
    // results are ignored.
    if (mDeviceController == null && DeviceUtils.isMeshDevice(device) && device.friendlyName.equals(getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE).getString("mesh_name", ""))) {
      if (isRescuePebbleSupported(device)) {
        // During a pending press the button stays disabled, because startRescuePebbleMode below
        // carries the request out.
        if (!mIsRescuePebbleStarted) {
          mStartRescuePebble.setEnabled(true);
          mStartRescuePebble.setActivated(true);
        }
        mError.setVisibility(View.GONE);
        mLayoutButton.setVisibility(View.VISIBLE);
        mDeviceController = DeviceManager.getInstance().getController(device, false);
        startRescuePebbleMode();
      } else {
        mLayoutButton.setVisibility(View.GONE);
        mError.setText(getString(R.string.rescue_pebble_device_out_of_date));
        mError.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public void onMtuChanged(int newMtu, int status) {
    // ignored
  }

  @Override
  public void onWrite(final DeviceController controller, String command, Object... args) {
    if (command.equals("rescue_pebble")) {
      // The listener is removed before the delayed disconnect, so that disconnection does not
      // trigger the failure path in onDisconnected.
      DeviceManager.getInstance().disableAutoConnect();
      controller.unregisterDeviceListener(this);

      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          controller.disconnect();
        }
      }, 200);

      mProgressBar.setIndeterminate(false);
      mProgressBar.setProgress(0);
      mHelp.setVisibility(View.VISIBLE);
      // A tick every 150 ms over 15000 ms gives about 15000 / 150 = 100 ticks, each adding 1,
      // which matches the setProgress(100) in onFinish.
      mCountDownTimer = new CountDownTimer(RESCUE_PEBBLE_DURATION * 1000, 150) {

        @Override
        public void onTick(long millisUntilFinished) {
          mProgressBar.setProgress(mProgressBar.getProgress() + 1);
        }

        @Override
        public void onFinish() {
          mStartRescuePebble.setEnabled(true);
          mStartRescuePebble.setActivated(true);
          mProgressBar.setProgress(100);
          mHelp.setVisibility(View.GONE);
          new AlertDialog.Builder(RescuePebbleActivity.this).setMessage(getString(R.string.rescue_pebble_finished)).setPositiveButton(android.R.string.ok, null).show();
          mIsRescuePebbleStarted = false;
          // Clearing the controller lets a later scan result choose a device for another rescue.
          mDeviceController = null;
        }
      };
      mCountDownTimer.start();
    }
  }

  @Override
  public void onRead(DeviceController controller, String command, Object... args) {
    // ignored
  }

  @Override
  public void onChange(DeviceController controller, String command, Object... args) {
    // ignored
  }

  /**
   * Adapter with exactly one row, the view passed in. onCreateViewHolder wraps that same View
   * instance, which works only because getItemCount is 1.
   */
  public static class ViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public View mView;

    public ViewAdapter(View view) {
      mView = view;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new RecyclerView.ViewHolder(mView) {
      };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
      return 1;
    }
  }
}
