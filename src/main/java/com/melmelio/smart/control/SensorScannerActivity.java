/*
 * Lists nearby sensor devices that are not yet stored locally, fed both by live scanner callbacks
 * and by reloading known gateware devices, and sends the tapped one to the wizard screen. Every
 * onResume clears the list, registers the empty-view observer and the scan listener, then reloads.
 * Every onPause unregisters both. A countdown started in onCreate shows the help dialog after
 * mTimeout ms unless onScan has added a device first. A wizard result of RESULT_OK for request
 * code 1 closes the screen.
 */
package com.melmelio.smart.control;

import app.feature.CommonHelper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.EConnectionType;

/**
 * Lists the scanned sensor devices and forwards the selected one to the wizard screen.
 */
public class SensorScannerActivity extends ToolbarActivity implements DeviceScanner.OnScanListener, View.OnClickListener , View.OnLongClickListener {

    /**
     * Scanner names handed back from onRegisterScanner.
     */
    public static final String[] SCANNERS = {"BLE_SCANNER"};
    public DeviceScannerAdapter mAdapter;
    public RecyclerView mRecyclerView;
    public LinearLayout mEmptyView;
    public AlertDialog mAlertDialog;
    public CountDownTimer mCountDownTimer;
    /**
     * Stays true until onScan adds a device, and the countdown reads it when it ends. Devices
     * added by loadExistingGatewareDevice leave it true, so the help dialog can still appear over
     * a list that is not empty.
     */
    public boolean mEmptyScan;
    public static int LAYOUT_ID = R.layout.activity_device_scanner;

    /**
     * Milliseconds. With the 1000 ms tick used in onCreate, this gives about three ticks before
     * onFinish.
     */
    public static final int mTimeout = 3000;

    @Override
    public void setContentView() {
        setContentView(LAYOUT_ID);
    }

    /**
     * Adds a device only if it is a sensor, is absent from the local device table, and its
     * controller reports a BLE advertisement. The cast requires the controller for such a device
     * to be a BluefiController. Unlike onScan, it neither dismisses the help dialog nor clears
     * mEmptyScan.
     */
    private void addGatewareDeviceInListAdapter(Device device) {
        if (device.isSensor() && !DevicesDbHelper.isDeviceExist(mHelper , device)) {
            BluefiController controller = (BluefiController) DeviceManager.getInstance().getController(device, false);
            if (controller.isBLEAdvertised()) {
                mAdapter.add(device);
            }
        }
    }

    /**
     * Returns true as soon as the devices table has at least one row whose uuid matches this
     * device's uuid under LIKE. No rows gives false. The cursor is closed before returning.
     */
    private boolean isAdded(Device device) {
        DatabaseHelper helper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        SelectionBuilder builder = new SelectionBuilder().where("uuid LIKE ?", device.uuid);
        Cursor cursor = helper.query("devices", new String[]{"uuid"}, builder.getSelection(), builder.getSelectionArgs(), null);
        boolean added = false;
        // The loop only detects whether any row exists. The row contents are never read.
        while (cursor.moveToNext()) {
            added = true;
        }
        cursor.close();
        return added;
    }

    /**
     * Runs from onResume right after the adapter is cleared, so the list is rebuilt on every
     * resume.
     */
    private void loadExistingGatewareDevice() {
        for (Device device : mDeviceScanner.getGatewareDevicesConverted()) {
            addGatewareDeviceInListAdapter(device);
        }
    }

    /**
     * Closes this screen once the wizard has returned {@link #RESULT_OK}.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // The device has been added by the wizard: close this screen.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onClick(final View v) {

        DeviceScannerAdapter.DeviceViewHolder viewHolder = (DeviceScannerAdapter.DeviceViewHolder) mRecyclerView.getChildViewHolder(v);
        Device device = viewHolder.device;

        // The clicked device is cast to BluefiDevice, so every listed item must be one. A
        // provisioned device only gets an informational dialog and never opens the wizard.
        if (((BluefiDevice)device).isProvisioned()) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.dialog_device_already_provisioned))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
            return;
        }

        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mData = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // The wizard opens only if Wi-Fi or mobile data is connected. A null mobile NetworkInfo is
        // treated as not connected.
        if (!mWifi.isConnected() && (mData == null || !mData.isConnected())) {

            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.browse_device_need_internet))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else {
            final Intent intent = new Intent(this, DeviceWizardActivity.class);
            // putExtra accepts this object, so Device must be Parcelable or Serializable.
            intent.putExtra("device", device);
            startActivityForResult(intent, 1);
        }

    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        entryPointNeeded = true;

        // Back button toolbar
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();

            }

        });

        mAdapter = new DeviceScannerAdapter(this, this, this);
        mEmptyView = (LinearLayout) findViewById(android.R.id.empty);
        // The empty view starts visible, and mObserver hides it on the first insert.
        mEmptyView.setVisibility(View.VISIBLE);
        View dialogView = View.inflate(this, R.layout.dialog_sensor_help, null);
        mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.help)
                .setView(dialogView)
                .create();

        mEmptyScan = true;

        // If no sensor has been scanned after mTimeout, show the help dialog.
        mCountDownTimer = new CountDownTimer(mTimeout, 1000) {
            public void onTick(long millisUntilFinished) {
                // Nothing to do
            }

            public void onFinish() {
                // Show the help dialog if nothing was scanned
                if (mEmptyScan) {
                    mAlertDialog.show();
                }
            }

        }.start();

        mRecyclerView = (RecyclerView) findViewById(android.R.id.list);

        RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // The same inset goes on all four sides of every item, so two neighbouring cards
                // end up two insets apart.
                int margin = (int) getResources().getDimensionPixelSize(R.dimen.card_margin_half_2);
                outRect.set(margin, margin, margin, margin);
            }
        };

        mRecyclerView.addItemDecoration(itemDecoration);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setAdapter(mAdapter);

    }

    /**
     * Inflate the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Add the help button into the toolbar.
        getMenuInflater().inflate(R.menu.activity_scanner_help, menu);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Cancelling stops onFinish from showing the help dialog after the activity is gone.
        mCountDownTimer.cancel();

        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

    }

    /**
     * Stop listening to the scanner.
     */
    @Override
    public void onPause() {

        super.onPause();

        // Undoes the registrations made in onResume, so each resume adds exactly one observer and
        // one listener.
        mAdapter.unregisterAdapterDataObserver(mObserver);
        mDeviceScanner.unregisterOnScanListener(this);

    }

    @Override
    public String[] onRegisterScanner() {

        return SCANNERS;

    }

    /**
     * Start listening to the scanner and reload the known gateware devices.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The observer is registered before the clear and reload, so changes made here can update
        // the empty view.
        mAdapter.registerAdapterDataObserver(mObserver);
        mAdapter.clear();
        mDeviceScanner.registerOnScanListener(this);
        loadExistingGatewareDevice();

    }

    @Override
    public void onScan(final DeviceScanner scanner, final Device device) {

        // Sensors already stored in the local table are skipped. Non-sensors are ignored.
        if (device.isSensor()) {
            if (DevicesDbHelper.isDeviceExist(mHelper, device)) {
                return;
            }

            // Gateware devices are listed only if they are Bluefi devices with an active BLE
            // advertisement. Every other connection type is listed at once.
            if (device.getConnectionType() == EConnectionType.GATEWARE) {
                if (device.isBluefiDevice()) {
                    BluefiController controller = (BluefiController) DeviceManager.getInstance().getController(device, false);
                    if (controller.isBLEAdvertised()) {
                        mAdapter.add(device);
                        // A successful add closes any open help dialog. Clearing mEmptyScan stops
                        // the countdown from reopening it.
                        mAlertDialog.dismiss();
                        mEmptyScan = false;
                    }
                }

            } else {
                // Same effect as the gateware branch, without the advertisement check.
                mAdapter.add(device);
                mAlertDialog.dismiss();
                mEmptyScan = false;
            }
        }

    }

    @Override
    public void onScanFinished(final DeviceScanner scanner) {
    }

    @Override
    public void onScanStarted(final DeviceScanner scanner) {
    }

    /**
     * Launch dialog help
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Only the help item is handled here. It opens the same dialog the countdown uses, and
        // other items go to the superclass.
        switch (item.getItemId()) {
            case R.id.help:
                mAlertDialog.show();
                return true;
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Observer on the {@link #mAdapter}. To hide the 'Empty' view if the {@link RecyclerView} has at
     * least one entry.
     */
    public RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {

            // The visibility change is posted with runOnUiThread, so it runs on the UI thread
            // whichever thread notified the adapter.
            runOnUiThread(new Runnable() {
                public void run() {
                    mEmptyView.setVisibility(View.GONE);
                }
            });

        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {

            // The empty view reappears only when the removal has left the adapter with no items.
            if (mAdapter.getItemCount() == 0) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        mEmptyView.setVisibility(View.VISIBLE);
                    }
                });
            }


        }

    };

    @Override
    public boolean onLongClick(View v) {
        // Long clicks act only in debug builds. Otherwise false is returned, so the long click is
        // not consumed.
        if (BuildConfig.DEBUG_MODE)    {
            DeviceScannerAdapter.DeviceViewHolder viewHolder = (DeviceScannerAdapter.DeviceViewHolder) mRecyclerView.getChildViewHolder(v);
            Device device = viewHolder.device;
            String deviceAddress = device.hardwareAddress;
            // Toasts the hardware address. For mesh devices, the friendly name is added on a
            // second line.
            Toast.makeText(getApplicationContext(), deviceAddress  + (DeviceUtils.isMeshDevice(device) ? (CommonHelper.startBuilder("\n").append(device.friendlyName).toString()) : ""), Toast.LENGTH_SHORT).show();
            return true;
        }
        else
            return false;
    }
}
