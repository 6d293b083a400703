/*
 * Runs the settings screen for one smart switch or plug, reached through a shared device
 * controller and shown as tabs. Each resume registers as the controller's listener and either
 * treats the device as connected or starts a connection, with an 8-second watchdog thread as
 * backup. The toolbar back button and the menu send switch commands: 1 saves, 2 discards, 3 enters
 * DFU. The activity then waits for the write echo in onWrite or a delayed finish. Firmware updates
 * run in a wizard activity, and onActivityResult stores the new version in the devices table.
 * Auto-connect is off from onCreate to onDestroy, and onPause drops the listener and connection
 * unless an upgrade has started.
 */
package com.melmelio.smart.control.switches;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.bluetooth.AdvertisingPacket;
import com.melmelio.core.bluetooth.ManufacturerSpecificData;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.impl.AwoxSmartSwitchController;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.PebbleOTADialog;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.ToolbarActivity;
import com.melmelio.smart.control.ota.FirmwareInfo;
import com.melmelio.smart.control.ota.GenericOTAActivity;
import com.melmelio.smart.control.widget.CustomViewPager;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SwitchSettingsActivity extends ToolbarActivity implements DeviceController.DeviceListener,
        ViewPager.OnPageChangeListener {
    /**
     * Request code for the mesh OTA wizard that RCU devices use; onActivityResult tells the two
     * wizard results apart by it.
     */
    public static final int REQUEST_CODE_MESH_OTA_WIZARD = 1;
    /**
     * Request code for the Nordic update wizard that startUpdate launches.
     */
    public static final int REQUEST_CODE_UPDATE_WIZARD = 2;
    public final Handler mHandler = new Handler();
    public static final String EXTRA_DEVICE = "device";
    /**
     * Used as the wait before the save command goes out and as the fallback finish after a
     * discard, in milliseconds.
     */
    public static final long WRITE_DELAY = 8000;
    /**
     * Fallback wait after the save command before the screen closes without a reply.
     */
    public static final long LONG_WRITE_DELAY = 30000;
    public static final long TIME_OUT = 8000;
    /**
     * Returned from onRegisterScanner.
     */
    public static final String[] SCANNERS = new String[]{"BLE_SCANNER"};
    public static int LAYOUT_ID = R.layout.activity_switch_settings;
    public Adapter mAdapter;
    /**
     * Set only when onCreate can parse the advertising packet; otherwise it stays 0, and
     * onCreateOptionsMenu then shows the lowest battery icon.
     */
    public int mBatteryLevel;
    public String mFirmwareVersion;
    /**
     * While true, onPause keeps the connection open so the mesh OTA wizard can use it; a failed or
     * cancelled mesh update clears it.
     */
    public boolean mFirmwareUpgradeStarted;
    /**
     * Makes onResume call onConnected straight away instead of reconnecting after a successful
     * mesh update.
     */
    public boolean mFirmwareUpgradeSuccess;
    public Device mDevice;
    public long mTime;
    /**
     * Recomputed on every onConnected call; checkUpdate and the update dialog handle the device
     * differently while it is true.
     */
    public boolean mDfu;
    public AwoxSmartSwitchController mDeviceController;
    /**
     * Watchdog thread running mRunnable; onConnected and onPause interrupt it.
     */
    public Thread mThread;
    /**
     * Once the pebble dialog has been shown, onResume no longer registers or reconnects, so the
     * dialog owns the rest of the flow.
     */
    public boolean mEndPebbleUpdate = false;
    /**
     * Set after the save command or the DFU command, where a disconnect is expected, so
     * onDisconnected neither shows a toast nor finishes.
     */
    public boolean mEndPairingSended = false;

    /**
     * Sleeps 8 s off the UI thread and then reports a disconnect on the UI thread; an interrupt
     * before that exits without reporting.
     */
    public Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Thread.sleep(8000);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onDisconnected(mDeviceController);
                    }
                });
            } catch (InterruptedException e) {
                return;
            }
        }
    };

    /**
     * @return a FirmwareInfo object if an update is required, null otherwise
     */
    private FirmwareInfo checkUpdate() {
        final FirmwareInfo updateInfo = FirmwareInfo.get(this, mDevice);
        if (updateInfo == null) {
            return null;
        }

        // Determine if it is DFU
        if (mDfu) {
            return updateInfo;
        }

        // An unknown current version counts as outdated. Otherwise the update is offered only when
        // compare returns a positive value, for example when the available version is newer than
        // the installed "1.3".
        if (mFirmwareVersion == null) {
            return updateInfo;
        } else if (FirmwareInfo.compare(updateInfo.version, mFirmwareVersion) > 0) {
            return updateInfo;
        }
        return null;
    }

    /**
     * Confirming the discard sends command 2 and unregisters at once, so this activity's onWrite
     * never sees the reply; the delayed finish is the only exit.
     */
    private void showDiscardDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.discard_title)
                .setMessage(R.string.discard_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SwitchSettingsActivity.this.notify(SwitchSettingsActivity.this, "PROGRESS_MESSAGE");
                        mDeviceController.write("switch_command", 2);
                        mDeviceController.unregisterDeviceListener(SwitchSettingsActivity.this);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // In case no response is received
                                finish();
                            }
                        }, WRITE_DELAY);
                    }
                }).show();
    }

    /**
     * Shows the version and release note when checkUpdate finds an update, and an up-to-date
     * message otherwise.
     */
    private void showFirmwareUpdateDialog() {
        final FirmwareInfo updateInfo = checkUpdate();
        if (updateInfo != null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.firmware_update)
                    .setMessage(String.format("%s\n\n%s", updateInfo.version, updateInfo.releaseNote))
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // A device in DFU mode offers nothing but the update, so declining
                            // closes the screen; in normal mode the screen stays open.
                            if (mDfu) {
                                finish();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mDfu) {
                                finish();
                            }
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // RCU devices update through the mesh wizard; the flag keeps onPause
                            // from disconnecting while the wizard is in front.
                            if (DeviceUtils.isRCUDevice(mDevice)) {
                                mFirmwareUpgradeStarted = true;
                                startActivityForResult(
                                        GenericOTAActivity.getMeshUpdate(SwitchSettingsActivity.this, mDevice),
                                        REQUEST_CODE_MESH_OTA_WIZARD);
                            } else {
                                if (mDfu) {
                                    // The device is already in DFU mode, so a clone carrying the
                                    // controller's current Bluetooth address goes straight to the
                                    // Nordic update.
                                    final Device device = mDevice.clone();
                                    device.hardwareAddress = mDeviceController.getBluetoothDevice().getAddress();
                                    startUpdate(device, updateInfo.resId);
                                } else {
                                    SwitchSettingsActivity.this.notify(SwitchSettingsActivity.this,
                                            "PROGRESS_MESSAGE");
                                    // Command 3 asks the device to restart into DFU; onWrite sees
                                    // the echo and starts the update at the shifted address.
                                    mDeviceController.write("switch_command", 3);
                                }
                            }
                        }
                    })
                    .show();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.firmware_update)
                    .setMessage(R.string.firmware_up_to_date)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * On confirm, the save command is sent after an 8 s wait, and a fallback finish follows 30 s
     * later, so the screen can take up to 38 s to close without a reply.
     */
    private void showSaveDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.save_title)
                .setMessage(R.string.save_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SwitchSettingsActivity.this.notify(SwitchSettingsActivity.this, "PROGRESS_MESSAGE");

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mDeviceController.write("switch_command", 1);
                                // Set before the device drops the link, so the coming disconnect
                                // does not count as an interruption.
                                mEndPairingSended = true;
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // In case no response is received
                                        mDeviceController.unregisterDeviceListener(SwitchSettingsActivity.this);
                                        finish();
                                    }
                                }, LONG_WRITE_DELAY);
                            }
                        }, WRITE_DELAY);
                    }
                }).show();
    }

    private void showVersionDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.version)
                .setMessage(String.valueOf(mFirmwareVersion))
                .show();
    }

    /**
     * The firmware info is looked up from mDevice, not from the cloned device passed in; the clone
     * supplies only the address the wizard connects to.
     */
    private void startUpdate(Device device, int updateResId) {
        startActivityForResult(GenericOTAActivity.getNordicUpdate(this, device,
                FirmwareInfo.get(this, mDevice), updateResId),
                REQUEST_CODE_UPDATE_WIZARD);
    }

    public DeviceController getDeviceController() {
        return mDeviceController;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled or failed mesh update only clears the upgrade flag and leaves the screen
        // open.
        if (requestCode == REQUEST_CODE_MESH_OTA_WIZARD && resultCode != RESULT_OK) {
            mFirmwareUpgradeStarted = false;
        }
        if (requestCode == REQUEST_CODE_MESH_OTA_WIZARD && resultCode == RESULT_OK) {
            // Don't reconnect
            mFirmwareUpgradeSuccess = true;
            // After a mesh update, the devices row whose uuid matches gets the available version,
            // or "" when none is known, plus the hardware version when one is known. The screen
            // then closes.
            FirmwareInfo updateInfo = FirmwareInfo.get(this, mDevice);
            // Update the version number
            final SelectionBuilder builder = new SelectionBuilder()
                    .where("uuid LIKE ?", mDevice.uuid);
            final ContentValues contentValues = new ContentValues();
            contentValues.put("version", updateInfo != null ?
                    updateInfo.version :
                    "");
            String hardwareVersion = DeviceUtils.getHardwareVersion(mDevice);
            if (!TextUtils.isEmpty(hardwareVersion)) {
                contentValues.put("hardwareVersion", hardwareVersion);
            }
            final DatabaseHelper databaseHelper =
                    DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
            databaseHelper.update("devices",
                    contentValues,
                    builder.getSelection(),
                    builder.getSelectionArgs());
            databaseHelper.close();
            // Quit
            finish();
        } else if (requestCode == REQUEST_CODE_UPDATE_WIZARD && resultCode == RESULT_OK) {
            // Every model except SMS-M closes once the database is updated; SMS-M may need the
            // pebble dialog first.
            boolean finishNow = !mDevice.modelName.equals("SMS-M");
            if (mDevice.modelName.equals("SMS-M")) {
                String[] values = mFirmwareVersion != null ? mFirmwareVersion.split("\\.") : new String[0];
                // SMS-M firmware counts as new enough when the major is above 1, or is 1 with a minor
                // of at least 4. For example, "1.4" and "2.0" finish at once, while "1.3" and "0.9"
                // go through the pebble dialog. An unknown version or a missing part counts as not new enough.
                if (values.length > 0 && Integer.parseInt(values[0]) > 1 ||
                        values.length > 1 && Integer.parseInt(values[0]) == 1 && Integer.parseInt(values[1]) >= 4) {
                    finishNow = true;
                } else {
                    // Blocks the reconnect in onResume. The device's address is stored under its
                    // uuid in OTA_PREF, and the dialog closes the screen when it is dismissed.
                    mEndPebbleUpdate = true;
                    SharedPreferences.Editor prefsEditor =
                            this.getSharedPreferences("OTA_PREF",
                                    Context.MODE_PRIVATE).edit();
                    prefsEditor.putString(mDevice.uuid, mDevice.hardwareAddress).apply();
                    PebbleOTADialog dialog = new PebbleOTADialog(this, mDevice.uuid);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                    dialog.init();
                }
            }
            // The version row is updated in both SMS-M branches before any finish.
            FirmwareInfo updateInfo = FirmwareInfo.get(this, mDevice);
            // Update the version number
            final SelectionBuilder builder = new SelectionBuilder()
                    .where("uuid LIKE ?", mDevice.uuid);
            final ContentValues contentValues = new ContentValues();
            contentValues.put("version", updateInfo != null ?
                    updateInfo.version :
                    "");
            final DatabaseHelper databaseHelper =
                    DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
            databaseHelper.update("devices",
                    contentValues,
                    builder.getSelection(),
                    builder.getSelectionArgs());
            databaseHelper.close();
            // The pebble update dialog finishes the activity when dismissed
            if (finishNow) {
                finish();
            }
        } else if (requestCode == REQUEST_CODE_UPDATE_WIZARD) {
            // Update not completed, exit
            finish();
        }
    }

    @Override
    public void onConnected(DeviceController controller) {
        // Stops the watchdog so it cannot report a disconnect after a successful connection.
        if (mThread != null) {
            mThread.interrupt();
        }
        notify(this, "SUCCEED_MESSAGE");
        // RCU devices never count as DFU. In DFU mode the update dialog opens at once, because
        // onResume also calls this method while a connection is still in progress.
        mDfu = !DeviceUtils.isRCUDevice(mDevice) && mDeviceController.isInDfuMode();
        if (mDfu) {
            showFirmwareUpdateDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Disable auto connect
        DeviceManager.getInstance().disableAutoConnect();

        // Setup the toolbar
        mToolbar.setNavigationContentDescription(R.string.discard);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDiscardDialog();
            }
        });

        mFirmwareUpgradeSuccess = false;

        // Get the device information
        mDevice = getIntent().getParcelableExtra(EXTRA_DEVICE);

        // The cast needs the controller for this device to be an AwoxSmartSwitchController; any
        // other type throws ClassCastException.
        mDeviceController = (AwoxSmartSwitchController) DeviceManager.getInstance()
                .getController(mDevice, false);

        if (mDevice.scanRecord != null) {
            // Manufacturer specific data (0xFF)
            AdvertisingPacket packet = AdvertisingPacket.from(mDevice.scanRecord, (byte) -1);
            if (packet != null) {
                // When the advertised data gives no version, the available firmware's version is
                // used, or null when none is known.
                mFirmwareVersion = ManufacturerSpecificData.getFirmwareVersion(packet.data,
                        DeviceUtils.isPlug(mDevice.modelName),
                        mFirmwareVersion);
                if (mFirmwareVersion == null) {
                    FirmwareInfo info = FirmwareInfo.get(this, mDevice);
                    mFirmwareVersion = info != null ? info.version : null;
                }
                // Battery level is read only when the manufacturer packet could be parsed.
                mBatteryLevel = mDevice.getBatteryLevel();
            }
        }

        // The pairing tab is always first. Actions is added only for devices with the
        // switch_binding property, and presets comes last with the model name as an argument.
        mAdapter = new Adapter(getSupportFragmentManager());

        mAdapter.add(new PairingFragment(), getString(R.string.pairing));

        if (mDevice.getProperties().contains("switch_binding")) {
            mAdapter.add(new ActionsFragment(), getString(R.string.actions));
        }

        PresetsFragment presetsFragment = new PresetsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("model_name", mDevice.modelName);
        presetsFragment.setArguments(bundle);
        mAdapter.add(presetsFragment, getString(R.string.presets));

        final TabLayout tabs = (TabLayout) findViewById(R.id.tab_layout);
        final CustomViewPager viewPager = (CustomViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(mAdapter);
        viewPager.addOnPageChangeListener(this);
        tabs.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_switch_settings, menu);
        // Levels above 100 hide the battery item. Otherwise the bands are: below 50 gives icon
        // level 0, 50–79 gives 1, 80–89 gives 2, and 90 or more gives 3. For example, 75 selects
        // level 1 and 95 selects level 3.
        if (mDevice != null && mDevice.isBatteryOnDevice() && mBatteryLevel <= 100) {
            MenuItem item = menu.findItem(R.id.battery);
            item.setVisible(true);
            if (mBatteryLevel < 50) {
                item.getIcon().setLevel(0);
            } else if (mBatteryLevel < 80) {
                item.getIcon().setLevel(1);
            } else if (mBatteryLevel < 90) {
                item.getIcon().setLevel(2);
            } else {
                item.getIcon().setLevel(3);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Enable auto connect
        DeviceManager.getInstance().enableAutoConnect();
    }

    @Override
    public void onChange(DeviceController controller, String propertyId, Object... args) {
    }

    @Override
    public void onDisconnected(DeviceController controller, int... reasons) {
        // Called by the controller and by the watchdog; it closes the screen unless a save or DFU
        // command has already been sent.
        if (!mEndPairingSended) {
            Toast.makeText(this, R.string.popup_connection_interrupted, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.firmware_update:
                showFirmwareUpdateDialog();
                return true;
            case R.id.save:
                showSaveDialog();
                return true;
            case R.id.version:
                showVersionDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        if (mThread != null) {
            mThread.interrupt();
        }
        // The success message is sent here too, probably to clear a pending progress message; the
        // listener is dropped so callbacks cannot reach a paused screen.
        if (mDeviceController != null) {
            notify(this, "SUCCEED_MESSAGE");
            mDeviceController.unregisterDeviceListener(this);
            if (!mFirmwareUpgradeStarted) {
                mDeviceController.disconnect();
            }
        }
        super.onPause();
    }

    @Override
    public String[] onRegisterScanner() {
        return SCANNERS;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped after the pebble dialog appears. A connected, connecting or freshly upgraded
        // device goes straight to onConnected; otherwise the watchdog starts before connect, so no
        // connection within 8 s closes the screen.
        if (mDeviceController != null && !mEndPebbleUpdate) {
            mDeviceController.registerDeviceListener(this);

            if (mDeviceController.isConnected() || mDeviceController.isConnecting() ||
                    mFirmwareUpgradeSuccess) {
                onConnected(mDeviceController);
            } else {
                notify(this, "PROGRESS_MESSAGE");
                mThread = new Thread(mRunnable);
                mThread.start();
                mDeviceController.connect();
            }
        }
        mTime = System.currentTimeMillis();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onMtuChanged(int mtu, int status) {
    }

    @Override
    public void onRead(DeviceController controller, String propertyId, Object... args) {
    }

    @Override
    public void onWrite(DeviceController controller, String propertyId, Object... args) {
        if (propertyId.equals("switch_command")) {
            notify(this, "SUCCEED_MESSAGE");
            // args[0] is expected to be the written command bytes; only the first byte is checked.
            byte[] command = (byte[]) args[0];
            if (command.length > 0 &&
                    command[0] == 3) {
                mEndPairingSended = true;
                final Device device = controller.getDevice();
                final BluetoothDevice bluetoothDevice = mDeviceController.getBluetoothDevice();
                final FirmwareInfo updateInfo = FirmwareInfo.get(SwitchSettingsActivity.this, device);
                // After command 3 the device advertises in DFU mode at its address with the last
                // byte plus one, for example ...:0F becoming ...:10. A last byte of 0xFF wraps to
                // 0x00 with no carry into the byte before it.
                byte[] currentHardwareAddress = HardwareUtils.getAddress(bluetoothDevice.getAddress());
                ++currentHardwareAddress[currentHardwareAddress.length - 1];
                String hardwareAddress = HardwareUtils.getAddress(currentHardwareAddress);
                final Device dfuDevice = mDevice.clone();
                dfuDevice.hardwareAddress = hardwareAddress;
                startUpdate(dfuDevice, updateInfo.resId);
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDeviceController.unregisterDeviceListener(SwitchSettingsActivity.this);
                    }
                });
                // Clearing pending handler work cancels the delayed fallback finishes from the
                // save and discard flows before the screen closes.
                mHandler.removeCallbacksAndMessages(null);
                finish();
            }
        }
    }

    @Override
    public void setContentView() {
        setContentView(LAYOUT_ID);
    }

    /**
     * Holds the tab fragments and titles in two parallel lists, kept at the same index because add
     * appends to both.
     */
    private class Adapter extends FragmentStatePagerAdapter {
        public final ArrayList<Fragment> mFragments = new ArrayList<>();
        public final ArrayList<CharSequence> mTitles = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        public void add(Fragment fragment, CharSequence title) {
            mFragments.add(fragment);
            mTitles.add(title);
            // Tells the pager about the new page, so tabs added after setAdapter still show.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles.get(position);
        }

    }
}
