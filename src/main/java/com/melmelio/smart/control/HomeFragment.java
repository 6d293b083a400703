/*
 * Abstract base fragment that connects a pull-to-refresh view and the fragment lifecycle to the
 * shared device scanner, and keeps the local devices table in step with Bluetooth advertisements.
 * onCreate gets the database helper, scanner and power-state preferences, onViewCreated finds the
 * refresh layout, and onActivityCreated then attaches the fragment as its refresh listener.
 * Between onResume and onPause the fragment is a scan listener: for each scanned device whose
 * advertising packet parses, it updates the stored syncable flag, firmware version and hardware
 * version, and sends a changed power state as a local broadcast. A refresh gesture, or a RESULT_OK
 * for REQUEST_ENABLE_BT, restarts the scan.
 */
package com.melmelio.smart.control;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.bluetooth.AdvertisingPacket;
import com.melmelio.core.bluetooth.ManufacturerSpecificData;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.DeviceUtils;

/**
 * The view passed to onViewCreated must contain a SwipeRefreshLayout with id refresh_layout,
 * otherwise mRefreshLayout is null when onActivityCreated, onPause and onScanStarted use it.
 */
public abstract class HomeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, DeviceScanner.OnScanListener {

    public DatabaseHelper mHelper;
    public DeviceScanner mScanner;
    public SharedPreferences mPreferences;

    /**
     * True between onStart and onStop, and between onResume and onPause; nothing in this class
     * reads them.
     */
    public boolean mStarted;
    public boolean mResumed;

    /**
     * Matched in onActivityResult, where only a RESULT_OK for this code restarts the scan.
     */
    public static final int REQUEST_ENABLE_BT = 1;

    public SwipeRefreshLayout mRefreshLayout;

    public SharedPreferences getPreferences() {
        return mPreferences;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Relies on mRefreshLayout, which onViewCreated sets before this callback runs.
        mRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            mScanner.restartBLEScan();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        mHelper = DatabaseHelper.getInstance(activity.getApplicationContext());
        mScanner = DeviceScanner.getInstance();
        String cloudAccountType = getResources().getString(R.string.cloud_account_type);
        // If the scanner reports its Gateware environment as incompatible with the configured
        // cloud account type string, its L4H connection is reset.
        if (!mScanner.isGatewareEnvironmentCompatible(cloudAccountType)) {
            mScanner.getGatewareScanner().resetL4HConnexion();
        }
        // Power states are stored here keyed by device uuid, and onScan reads them with a default
        // of 1.
        mPreferences = activity.getSharedPreferences(PowerStatePreferences.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mHelper.close();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the registration in onResume, so scan callbacks arrive only while the
        // fragment is resumed.
        mScanner.unregisterOnScanListener(this);

        mResumed = false;

        mRefreshLayout.clearAnimation();
    }

    @Override
    public void onRefresh() {
        // Only restarts the scan; the spinner is turned off in onScanStarted, not when results
        // arrive.
        mScanner.restartBLEScan();
    }

    @Override
    public void onResume() {
        super.onResume();

        mScanner.registerOnScanListener(this);

        mResumed = true;

        // While BLE firmware versions are being ignored, this schedules the flag's reset so onScan
        // can store them again later.
        if (DeviceManager.getInstance().isIgnoreFirmwareVersionFromBLE()) {
            DeviceManager.getInstance().scheduleResetIgnoreFlag();
        }
    }

    @Override
    public void onScan(DeviceScanner scanner, final Device device) {
        byte[] scanRecord = device.scanRecord;

        // Devices with no scan record, or whose record does not parse into a packet, are skipped
        // entirely.
        if (scanRecord != null) {
            AdvertisingPacket packet = AdvertisingPacket.from(scanRecord, (byte) -1);
            if (packet != null) {
                String[] projection = new String[] {"syncable", "version", "hardwareVersion"};
                // The same uuid selection is reused for the query and for each of the three
                // possible updates; only the first matching row is read, and a device with no row
                // is left alone.
                SelectionBuilder builder = new SelectionBuilder().where("uuid LIKE ?", device.uuid);
                Cursor cursor = mHelper.query("devices", projection, builder.getSelection(), builder.getSelectionArgs(), null);
                if (cursor.moveToFirst()) {
                    // If syncable flag is not set yet, update DB
                    boolean syncable = cursor.getInt(cursor.getColumnIndex("syncable")) != 0;
                    if (!syncable) {
                        ContentValues values = new ContentValues();
                        values.put("syncable", true);
                        mHelper.update("devices", values, builder.getSelection(), builder.getSelectionArgs());
                    }

                    // Update data from firmware version
                    String firmwareVersionDB = cursor.getString(cursor.getColumnIndex("version"));
                    // Bluefi devices use their own parser, while other devices pass the plug flag
                    // and the stored version to the generic one.
                    String firmwareVersion = device.isBluefiDevice() ?
                            ManufacturerSpecificData.getFirmwareVersionBluefiDevice(packet.data) : ManufacturerSpecificData.getFirmwareVersion(packet.data, DeviceUtils.isPlug(device.modelName), firmwareVersionDB);
                    // A Bluefi packet with no version keeps the stored one, so the comparison
                    // below finds no change and nothing is written.
                    if (firmwareVersion == null && device.isBluefiDevice()) {
                        firmwareVersion = firmwareVersionDB;
                    }

                    // Skipped while DeviceManager's ignore flag is set; TextUtils.equals treats
                    // two nulls as equal, so a null stored version with a null parsed version
                    // causes no write.
                    if (!DeviceManager.getInstance().isIgnoreFirmwareVersionFromBLE() && !TextUtils.equals(firmwareVersionDB, firmwareVersion)) {
                        ContentValues values = new ContentValues();
                        values.put("version", firmwareVersion);
                        mHelper.update("devices", values, builder.getSelection(), builder.getSelectionArgs());
                    }

                    // Update data from hardware version
                    boolean isMountedZigBeeDevice = DeviceUtils.isRCUDevice(device);

                    String hardwareVersionDB = cursor.getString(cursor.getColumnIndex("hardwareVersion"));
                    // Bluefi devices always get hardware version "1.0"; others are parsed with the
                    // stored value, the RCU flag and the model name.
                    String hardwareVersion = device.isBluefiDevice() ? "1.0" : ManufacturerSpecificData.getHardwareVersion(
                            packet.data, hardwareVersionDB, isMountedZigBeeDevice, device.modelName
                    );

                    if (!TextUtils.equals(hardwareVersionDB, hardwareVersion)) {
                        ContentValues values = new ContentValues();
                        values.put("hardwareVersion", hardwareVersion);
                        mHelper.update("devices", values, builder.getSelection(), builder.getSelectionArgs());
                    }

                    // True only for Bluefi devices that are not mesh devices, and their broadcasts
                    // carry no POWER_STATE extra.
                    boolean isBluefiDevice = device.isBluefiDevice() && !DeviceUtils.isMeshDevice(device);

                    // Retrieve power state if applicable
                    if (!DeviceUtils.isMeshDevice(device) || !DeviceManager.getInstance().isMeshEnabled()) {
                        // Get power state data
                        int currentStatusPreference = mPreferences.getInt(device.uuid, 1);
                        // The stored preference, or 1 if none exists, is also passed to the
                        // parser. Example: stored 1 and parsed 0 make differentPreference true, so
                        // a broadcast is sent.
                        int status = ManufacturerSpecificData.getPowerState(packet.data, currentStatusPreference);
                        boolean differentPreference = currentStatusPreference != status;

                        if (differentPreference) {
                            // Values have changed, notify listeners of change
                            for (Device scannedDevice : DeviceManager.getInstance().getScannedDeviceToControllerMap().keySet()) {
                                // equals decides the match, and the matching entry's link flags
                                // are copied onto this device before it is broadcast.
                                if (scannedDevice.equals(device)) {
                                    device.setLinkedByScan(scannedDevice.getLinkedByScan());
                                    device.setLinkedByMesh(scannedDevice.getLinkedByMesh());
                                }
                            }

                            Context context = SingletonApplication.INSTANCE.getApplicationContext();
                            // The broadcast action is the application context's class name, so
                            // receivers must register a filter for that same string.
                            String name = context.getClass().getName();
                            Intent intent = new Intent(name);
                            intent.putExtra("DEVICE", device);
                            if (!isBluefiDevice)
                                intent.putExtra("POWER_STATE", status);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    }
                }
                // Closed after every read from the cursor, whether or not a row was found.
                cursor.close();
            }
        }
    }

    @Override
    public void onScanFinished(DeviceScanner scanner) {
    }

    @Override
    public void onScanStarted(DeviceScanner scanner) {
        // Some Android devices do not disable the refreshing indicator.
        // To avoid this, the refreshing indicator is reset here inside a Runnable.
        mRefreshLayout.post(
                new Runnable() {

                    @Override
                    public void run() {
                        mRefreshLayout.setRefreshing(false);
                    }
                }
        );
    }

    @Override
    public void onStart() {
        super.onStart();

        mStarted = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        mStarted = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only looked up here, and the other callbacks assume it is non-null.
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
    }
}
