/*
 * Shows a pop-up list of devices that have firmware updates, grouped under room headers, and
 * starts the matching update screen for one tapped row or for all eligible devices at once. The
 * devices arrive in the launching intent as a map from device to display name. Each onResume loads
 * that map into the inner Adapter and matches it against the DeviceManager's scanned devices, and
 * a local broadcast receiver keeps each row's reachable state current while the activity is in the
 * foreground. Mesh devices go straight to a mesh update screen. Switches and plugs are first
 * connected through a DeviceController, and a switch is told to enter DFU mode before a Nordic
 * update starts on a derived address. onActivityResult writes the new versions to the local
 * database, removes finished devices and closes the pop-up once none remain.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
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
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.ota.FirmwareInfo;
import com.melmelio.smart.control.ota.GenericOTAActivity;
import com.melmelio.smartledrx.SmartLEDRx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class UpdatePopUpActivity extends NotifierActivity implements View.OnClickListener, DeviceController.DeviceListener
{
    //-------------------------------------
    // Static
    //-------------------------------------

    /** Request code for update. */
    public static final int REQUEST_CODE_NORDIC_UPDATE = 1;
    /**
     * Request codes passed to startActivityForResult. onActivityResult handles
     * REQUEST_CODE_ALL_UPDATES on its own path and uses the other three to decide when the pop-up
     * closes after a single-device update.
     */
    public static final int REQUEST_CODE_MESH_UPDATE = 2;
    public static final int REQUEST_CODE_PLUG_UPDATE = 3;
    public static final int REQUEST_CODE_ALL_UPDATES = 4;

    /**
     * Layout resource of this screen, the same one that onCreate passes to setContentView.
     */
    public static final int LAYOUT_ID = R.layout.update_pop_up;

    /** HashMap extra key. */
    public static final String EXTRA_DEVICES = "DEVICES";

    /** Verify update. */
    public static final String EXTRA_FORCE_UPDATE_VERIFICATION = "FORCE_UPDATE_VERIFICATION";

    //-------------------------------------
    // Attributes - Public
    //-------------------------------------

    public AlertDialog mAlertDialog;

    /** Adapter. */
    public Adapter mAdapter;

    /** Devices to update with their names. */
    public HashMap<Device, String> mDevices;

    /** RecyclerView. */
    public RecyclerView mRecyclerView;

    /** Device. */
    public Device mDevice;

    /** Button. */
    public Button mUpdateAll;

    /**
     * Read from EXTRA_FORCE_UPDATE_VERIFICATION. When true, the "ask me later" button reads quit
     * and closes without storing the postpone date. Back is then allowed, after a confirmation
     * when a mesh device is listed. When false, back does nothing.
     */
    public boolean mForceUpdateVerif;

    /**
     * Uuid of the switch whose pairing help dialog was opened last. The scan receiver closes
     * mAlertDialog only when a broadcast for this same uuid changes the row.
     */
    public String mUuidHelpPairing;

    /**
     * Last controller asked to connect or that reported a connection.
     */
    public DeviceController mController;

    /**
     * Firmware version of the selected switch or plug. It is taken from the advertising data or,
     * failing that, from FirmwareInfo. After a Nordic update of an SMS-M it decides whether the
     * PebbleOTADialog is shown.
     */
    public String mFirmwareVersion;

    //-------------------------------------
    // Methods - Private
    //-------------------------------------

    public final BroadcastReceiver mReceiverScanner = new BroadcastReceiver()
    {
        // Runs for each local broadcast that carries a scanned "DEVICE". Only the first row equal
        // to that device is examined, and the loop returns right after it whether or not anything
        // changed.
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            Device device = intent.getParcelableExtra("DEVICE");
            if (mAdapter != null)
            {
                for (Device deviceItem : mAdapter.getDeviceItems())
                {
                    if (deviceItem.equals(device))
                    {
                        // Java binds && tighter than ||. The row is therefore replaced when a mesh
                        // device's scanned flag changed and its friendly name is not "unpaired",
                        // or when the validity flag changed for a device of any type. Example: a
                        // mesh row stored as not scanned, broadcast as scanned under a normal
                        // name, is replaced. The same broadcast named "unpaired", with unchanged
                        // validity, is ignored.
                        if ((DeviceUtils.isMeshDevice(device)
                                && deviceItem.isScanned() != device.isScanned()
                                && !device.friendlyName.equals("unpaired") || deviceItem.isValid() != device.isValid()))
                        {
                            // Adapter.update finds the stored row through equals and swaps in this
                            // clone at the same index, then redraws the whole list.
                            Device clone = device.clone();
                            mAdapter.update(clone);

                            if(DeviceUtils.isSwitch(device))
                            {
                                // Only a help dialog opened for this exact switch uuid is closed.
                                // A dialog opened for another switch stays on screen.
                                if(mAlertDialog != null && mAlertDialog.isShowing() && device.uuid.equals(mUuidHelpPairing))
                                {
                                    mAlertDialog.dismiss();
                                }
                            }

                            // The row may have become reachable or unreachable, so the update-all
                            // button is re-evaluated.
                            checkDeviceAvailable();
                        }
                        return;
                    }
                }
            }

        }
    };

    /**
     * Enables the update-all button when at least one row is a scanned mesh device or a valid
     * device of any type, switches included. With no rows, or none reachable, the button ends up
     * disabled.
     */
    private void checkDeviceAvailable()
    {
        boolean enable = false;
        for (Device deviceItem : mAdapter.getDeviceItems())
        {
            if (((DeviceUtils.isMeshDevice(deviceItem) && deviceItem.isScanned())
                    || deviceItem.isValid()))
            {
                enable = true;
                break;
            }
        }
        mUpdateAll.setEnabled(enable);
    }

    /**
     * Reads the stored display name for the device from the "devices" table, matching its uuid
     * with LIKE. Only the first matching row is read, and null is returned when none matches. The
     * cursor and the helper are closed before returning.
     */
    public static String getDisplayName(final Context context, final Device device)
    {
        final DatabaseHelper helper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        final String[] columns = {"displayName"};
        final SelectionBuilder selectionBuilder = new SelectionBuilder().where("uuid LIKE ?", device.uuid);
        Cursor cursor = helper.query("devices", columns, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), null);
        String displayName = null;
        if(cursor.moveToFirst())
        {
            displayName = cursor.getString(cursor.getColumnIndex("displayName"));
        }
        cursor.close();
        helper.close();
        return displayName;
    }

    /**
     * Brings every row up to date with the DeviceManager's controller map. The first scanned
     * device that equals a row and is not named "unpaired" replaces that row through
     * Adapter.update. The update-all button state is recomputed afterwards.
     */
    private void refreshWithDeviceManager()
    {
        for (Device item: mAdapter.getDeviceItems())
        {
            for (Device controller : DeviceManager.getInstance().getScannedDeviceToControllerMap().keySet())
            {

                // Recompute the uuid from the hardware address found in the manufacturer data
                if(controller.modelName.equals("SMS-M") || controller.modelName.equals("SCH-D"))
                {
                    // For SMS-M and SCH-D models, the uuid is rebuilt only when the address in the
                    // manufacturer data differs from the stored hardware address. The scanned
                    // device itself is changed, and this happens before the equality test below.
                    AdvertisingPacket advertisingPacket = AdvertisingPacket.from(controller.scanRecord, (byte) -1);
                    if (advertisingPacket != null)
                    {
                        String hardwareAddress = ManufacturerSpecificData.getHardwareAddress(advertisingPacket.data, null);
                        if(!hardwareAddress.equals(controller.hardwareAddress))
                        {
                            controller.uuid = HardwareUtils.getUuid(hardwareAddress);
                        }

                    }

                }

                // Scanned entries named "unpaired" never replace a row. The inner loop breaks at
                // the first match, so each row gets at most one replacement per call.
                if (item.equals(controller) && !"unpaired".equals(controller.friendlyName))
                {
                    Device clone = controller.clone();
                    mAdapter.update(clone);

                    break;
                }
            }
        }
        checkDeviceAvailable();
    }

    /**
     * Opens the plug OTA screen for mDevice with its FirmwareInfo. onConnected calls this once the
     * plug's controller is connected, and the result comes back as REQUEST_CODE_PLUG_UPDATE.
     */
    private void startPlugUpdate()
    {
        FirmwareInfo firmwareInfo = FirmwareInfo.get(this, mDevice);
        // Start the activity
        Intent intent = GenericOTAActivity.getPlugUpdate(this, mDevice, firmwareInfo);
        startActivityForResult(intent, REQUEST_CODE_PLUG_UPDATE);
    }

    /**
     * Opens the Nordic OTA screen. Callers pass a clone of the switch carrying the incremented
     * address, and resId is the firmware resource from FirmwareInfo. FirmwareInfo is looked up
     * again here for that clone.
     */
    private void startUpdate(final Device device, final int resId)
    {
        FirmwareInfo firmwareInfo = FirmwareInfo.get(this, device);
        // Start the activity
        Intent intent = GenericOTAActivity.getNordicUpdate(this, device, firmwareInfo, resId);
        startActivityForResult(intent, REQUEST_CODE_NORDIC_UPDATE);
    }

    /**
     * Start the activity to update all devices.
     */
    private void startUpdateAllActivity()
    {
        // Switches are left out of the map handed to UpdateAllActivity, and each remaining device
        // keeps its display name from mDevices. Before calling here, onClick's update_all case
        // warns the user when switches are listed.
        HashMap<Device, String> updateAllFiltered = new HashMap<>();

        for(Device device : mDevices.keySet())
        {
            if(!DeviceUtils.isSwitch(device))
            {
                updateAllFiltered.put(device, mDevices.get(device));
            }
        }

        // Start the activity
        final Intent intent = new Intent(this, UpdateAllActivity.class);
        intent.putExtra(EXTRA_DEVICES, updateAllFiltered);
        startActivityForResult(intent, REQUEST_CODE_ALL_UPDATES);
    }

    /**
     * Opens the mesh OTA screen for mDevice. Devices that DeviceUtils reports as RCU or EGLOPIR
     * also pass their FirmwareInfo, while the other devices use the variant without it. It is
     * reached from a row click and from onConnected.
     */
    private void startUpdateMesh()
    {
        Intent intent;

        if (DeviceUtils.isRCUDevice(mDevice) || DeviceUtils.isEGLOPIR(mDevice))
        {

            FirmwareInfo firmwareInfo = FirmwareInfo.get(this, mDevice);

            intent = GenericOTAActivity.getMeshUpdate(this, mDevice, firmwareInfo);
        }
        else
        {
            intent = GenericOTAActivity.getMeshUpdate(this, mDevice);
        }
        startActivityForResult(intent, REQUEST_CODE_MESH_UPDATE);
    }

    /**
     * Decides whether postponing needs a confirmation. Non-mesh devices in the map are skipped.
     * The method returns true at the first mesh device reached, and returns false only when the
     * map holds no mesh device at all.
     */
    public boolean isMajorUpdateAvailable()
    {
        for (Device device : mDevices.keySet())
        {
            if (DeviceUtils.isMeshDevice(device))
            {
                String version = null;
                SelectionBuilder sb = new SelectionBuilder().where("uuid LIKE ?", device.uuid);
                final DatabaseHelper helper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
                Cursor query = helper.query("devices", new String[]{"version"}, sb.getSelection(), sb.getSelectionArgs(), null);
                if (query.moveToFirst())
                {
                    version = query.getString(query.getColumnIndex("version"));
                }
                query.close();
                helper.close();

                if (version != null)
                {
                    String[] split = version.split("\\.");
                    if(split[0].equals(""))
                    {
                        return true;
                    }
                    if (Integer.parseInt(split[0]) >= 1)
                    {
                        if(Integer.parseInt(split[0]) == 1 && Integer.parseInt(split[1]) < 3)
                        {
                            return true;
                        }
                        return true;
                    }
                }
                return true;
            }
        }
        return false;
    }

    //-------------------------------------
    // Methods - Parent
    //-------------------------------------

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The progress message is replaced on every return from an update screen, whatever the
        // result, and the rows can be clicked again.
        notify(this, "SUCCEED_MESSAGE");
        mRecyclerView.setClickable(true);
        // Update-all results carry "UPDATES", a list of the uuids that were updated. Matching
        // devices are collected first and removed in a second pass, because removing from the map
        // while iterating its keySet throws ConcurrentModificationException. Example: for the map
        // {A, B, C} and UPDATES [A, C], B stays and the pop-up remains open. UPDATES [A, B, C]
        // empties the map and the pop-up finishes.
        if (requestCode == REQUEST_CODE_ALL_UPDATES && resultCode == RESULT_OK)
        {
            ArrayList<String> updates = data.getStringArrayListExtra("UPDATES");
            ArrayList<Device> toRemove = new ArrayList<>();

            for (Device device : mDevices.keySet())
            {
                if (updates.contains(device.uuid))
                {
                    toRemove.add(device);
                }
            }

            for (Device device : toRemove)
            {
                mDevices.remove(device);
            }

            if(!toRemove.isEmpty())
            {
                mAdapter.notifyDataSetChanged();
            }

            if (mDevices.isEmpty())
            {
                finish();
            }
        }
        else if (requestCode != 101 && resultCode == RESULT_OK)
        {
            DatabaseHelper helper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
            FirmwareInfo firmwareInfo = FirmwareInfo.get(this, mDevice);

            SelectionBuilder selectionBuilder = new SelectionBuilder().where("uuid LIKE ?", mDevice.uuid);

            ContentValues values = new ContentValues();
            // The new version comes from SmartLEDRx for mesh devices and from FirmwareInfo
            // otherwise. When neither source gives a version, no version column is written and the
            // DeviceManager flag below is left alone.
            String fwVersion = "";
            if (DeviceUtils.isMeshDevice(mDevice))
            {
                fwVersion = SmartLEDRx.getVersion();
            } else if (firmwareInfo != null)
            {
                fwVersion = firmwareInfo.version;
            }

            if (!fwVersion.isEmpty())
            {
                values.put("version", fwVersion);
                DeviceManager.getInstance().setIgnoreFirmwareVersionFromBLE(true);
            }

            // hardwareVersion is added only when DeviceUtils returns non-empty text. The row is
            // matched by uuid with LIKE, as in getDisplayName.
            String hardwareVersion = DeviceUtils.getHardwareVersion(mDevice);

            if (!TextUtils.isEmpty(hardwareVersion))
            {
                values.put("hardwareVersion", hardwareVersion);
            }

            helper.update("devices", values, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs());
            helper.close();


            // mDevice is dropped from the map. The visible rows are rebuilt from this map in
            // onResume, which runs after onActivityResult when the update screen returns.
            if (!mDevices.isEmpty())
            {
                mDevices.remove(mDevice);
                mAdapter.notifyDataSetChanged();
            }
            // Mesh and plug updates close the pop-up as soon as the map is empty.
            if(requestCode == REQUEST_CODE_MESH_UPDATE || requestCode == REQUEST_CODE_PLUG_UPDATE)
            {
                if (mDevices.isEmpty())
                {
                    finish();
                }
            }
            else if (requestCode == REQUEST_CODE_NORDIC_UPDATE)
            {
                // After a Nordic update of an SMS-M whose pre-update version was below 1.4, the
                // device's hardware address is saved under its uuid in the "OTA_PREF" preferences
                // and a PebbleOTADialog is shown. The pop-up then closes when that dialog is
                // dismissed, if no devices are left. Example: "1.3" splits into 1 and 3, and 3 is
                // below 4, so the dialog shows. "1.4" or "2.0" go straight to the empty check.
                // mFirmwareVersion holds the version captured when the row was tapped.
                if (mDevice.modelName.equals("SMS-M"))
                {
                    if(mFirmwareVersion != null)
                    {
                        String[] split = mFirmwareVersion.split("\\.");
                        if (Integer.parseInt(split[0]) < 1 || (Integer.parseInt(split[0]) == 1 && Integer.parseInt(split[1]) < 4))
                        {
                            SharedPreferences pref = getSharedPreferences("OTA_PREF", Context.MODE_PRIVATE);
                            pref.edit().putString(mDevice.uuid, mDevice.hardwareAddress).apply();
                            PebbleOTADialog pebbleOTADialog = new PebbleOTADialog(this, mDevice.uuid);
                            pebbleOTADialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                            {
                                @Override
                                public void onDismiss(DialogInterface dialog)
                                {
                                    if (mDevices.isEmpty())
                                    {
                                        finish();
                                    }
                                }
                            });
                            pebbleOTADialog.init();
                        }
                        else
                        {
                            if (mDevices.isEmpty())
                            {
                                finish();
                            }
                        }
                    }
                    else
                    {
                        if (mDevices.isEmpty())
                        {
                            finish();
                        }
                    }

                }
                else
                {
                    if (mDevices.isEmpty())
                    {
                        finish();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Without the force flag this override ends here, so back is swallowed. With the flag, a
        // listed mesh device makes the user confirm through the ignore_major_update dialog, whose
        // OK runs the normal back behaviour. Cancel keeps the pop-up open.
        if(mForceUpdateVerif)
        {
            if (isMajorUpdateAvailable())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(
                    getString(R.string.ignore_major_update)).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which)
                            {
                                UpdatePopUpActivity.super.onBackPressed();
                            }
                        }).setNegativeButton(android.R.string.cancel,
                    null).setCancelable(false).show();
            }
            else
            {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(final View v)
    {
        switch (v.getId())
        {
            // When a mesh device is listed, the user confirms first; no dialog is built once the
            // activity is finishing. Without the force flag, the current time is stored as
            // UPDATE_POP_UP_DATE in the "UPDATE_POP_UP" preferences before finishing. With the
            // flag, the pop-up just closes.
            case R.id.ask_me_later:
                if (isMajorUpdateAvailable())
                {
                    if (!isFinishing())
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getString(R.string.ignore_major_update)).setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(final DialogInterface dialog,
                                    final int which)
                                {
                                    if (mForceUpdateVerif)
                                    {
                                        finish();
                                    }
                                    else
                                    {
                                        SharedPreferences pref = getSharedPreferences("UPDATE_POP_UP",
                                            Context.MODE_PRIVATE);
                                        pref.edit().putLong("UPDATE_POP_UP_DATE",
                                            GregorianCalendar.getInstance().getTimeInMillis()).apply();
                                        finish();
                                    }
                                }
                            }).setNegativeButton(android.R.string.cancel,
                            null).setCancelable(false).show();
                    }
                }
                else
                {
                    if (mForceUpdateVerif)
                    {
                        finish();
                    }
                    else
                    {
                        SharedPreferences pref = getSharedPreferences("UPDATE_POP_UP",
                            Context.MODE_PRIVATE);
                        pref.edit().putLong("UPDATE_POP_UP_DATE",
                            GregorianCalendar.getInstance().getTimeInMillis()).apply();
                        finish();
                    }
                }
                break;
            // Scans the rows for two facts: whether any non-switch row is reachable (a scanned
            // mesh device or a valid device), and whether any row is a switch. The loop stops once
            // both are true. Example: for the rows [switch, valid lamp], the switch sets isSwitch,
            // then the lamp sets canUpdate and breaks.
            case R.id.update_all:
                boolean canUpdate = false;
                boolean isSwitch = false;
                for (Device deviceItem : mAdapter.getDeviceItems())
                {
                    if (!DeviceUtils.isSwitch(deviceItem) && ((DeviceUtils.isMeshDevice(deviceItem)
                            && deviceItem.isScanned()) || deviceItem.isValid()))
                    {
                        if(isSwitch)
                        {
                            canUpdate = true;
                            break;
                        }
                        canUpdate = true;
                    }
                    if(DeviceUtils.isSwitch(deviceItem))
                    {
                        isSwitch = true;
                        if(canUpdate)
                        {
                            break;
                        }
                    }
                }

                // When a switch is listed, the pop_up_update_all notice is shown, and its OK
                // starts UpdateAllActivity only if a reachable non-switch row exists. Without
                // switches, UpdateAllActivity starts directly.
                if (isSwitch)
                {
                    final boolean availableDevice = canUpdate;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.pop_up_update_all).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which)
                            {
                                if(availableDevice)
                                {
                                    startUpdateAllActivity();
                                }
                            }
                        }).setCancelable(false).show();
                }
                else
                {
                    startUpdateAllActivity();
                }
                break;
            case R.id.help_pairing:
                // The help icon sits three levels below the row view in list_item_device_update,
                // so its third parent is the row whose holder gives the device. Changing the
                // nesting of that layout breaks this lookup.
                View row = (View) v.getParent().getParent().getParent();
                DeviceViewHolder itemVH = (DeviceViewHolder) mRecyclerView.getChildViewHolder(row);

                Device device = itemVH.device;
                // The dimmer help layout is the default. RCUm, ERCUm and ERCU-Wm share the RCU
                // help, EPIRm gets the PIR help, and SMS-M gets its own. The dialog and its uuid
                // are kept so that the scan receiver can close it.
                int res = R.layout.dialog_schneider_dimmer_helper;
                switch (device.modelName)
                {
                    case "RCUm":
                        res = R.layout.dialog_rcu_helper;
                        break;
                    case "ERCUm":
                        res = R.layout.dialog_rcu_helper;
                        break;
                    case "EPIRm":
                        res = R.layout.dialog_pir_helper;
                        break;
                    case "ERCU-Wm":
                        res = R.layout.dialog_rcu_helper;
                        break;
                    case "SMS-M":
                        res = R.layout.dialog_smart_pebble_helper;
                        break;
                }
                mAlertDialog = new AlertDialog.Builder(this).setTitle(R.string.help).setView(
                    View.inflate(this, res, null)).create();
                mUuidHelpPairing = device.uuid;
                mAlertDialog.show();
                break;
            default:
                // While an update is in progress, row clicks are ignored.
                if (!mRecyclerView.isClickable())
                {
                    break;
                }
                // Row clicks pass the row view itself, whose holder tells which device was tapped.
                // mDevice keeps that device for the controller callbacks and for onActivityResult.
                DeviceViewHolder itemViewHolder = (DeviceViewHolder) mRecyclerView.getChildViewHolder(v);
                mDevice = itemViewHolder.device;
                // Rows that are out of range only show a toast, and the list stays clickable.
                if((DeviceUtils.isMeshDevice(mDevice) && !mDevice.isScanned()) || !mDevice.isValid())
                {
                    Toast.makeText(this, R.string.popup_out_of_range, Toast.LENGTH_SHORT).show();
                    break;
                }
                else if (DeviceUtils.isSwitch(mDevice) || DeviceUtils.isPlug(mDevice.modelName))
                {
                    // For switches and plugs, the version is cleared first, then read from the
                    // advertising data, and then from FirmwareInfo if it is still unknown.
                    mFirmwareVersion = null;
                    AdvertisingPacket advertisingPacket = AdvertisingPacket.from(mDevice.scanRecord, (byte) -1);
                    if (advertisingPacket != null && advertisingPacket.data != null)
                    {
                        mFirmwareVersion = ManufacturerSpecificData.getFirmwareVersion(advertisingPacket.data, DeviceUtils.isPlug(mDevice.modelName), mFirmwareVersion);
                    }

                    if (mFirmwareVersion == null)
                    {
                        FirmwareInfo firmwareInfo = FirmwareInfo.get(this, mDevice);

                        if (firmwareInfo != null)
                        {
                            mFirmwareVersion = firmwareInfo.version;
                        }
                    }

                    // A switch already in DFU mode is not connected. Its Nordic update runs on a
                    // clone whose address has the last byte incremented, for example 0x1A becomes
                    // 0x1B. Java byte arithmetic wraps 0xFF to 0x00 without carrying into the
                    // previous byte.
                    if (DeviceUtils.isSwitchInDfu(mDevice) && !DeviceUtils.isPlug(mDevice.modelName))
                    {
                        FirmwareInfo firmwareInfo = FirmwareInfo.get(this, mDevice);
                        if (firmwareInfo != null)
                        {
                            byte[] hardwareAddress = HardwareUtils.getAddress(mDevice.hardwareAddress);
                            hardwareAddress[hardwareAddress.length - 1]++;
                            String address = HardwareUtils.getAddress(hardwareAddress);
                            Device clone = mDevice.clone();
                            clone.hardwareAddress = address;
                            startUpdate(clone, firmwareInfo.resId);
                        }
                    }
                    else
                    {
                        // Other switches and plugs are connected first, and onConnected continues
                        // the flow. The controller is kept in mController so that onDestroy can
                        // remove this listener.
                        notify(this, "PROGRESS_MESSAGE");
                        DeviceController controller = DeviceManager.getInstance().getController(mDevice, false);
                        mController = controller;
                        controller.registerDeviceListener(this);
                        controller.connect();
                    }
                }
                else
                {
                    // Every remaining case here is a reachable device that is neither a switch nor
                    // a plug, and it is updated without connecting.
                    startUpdateMesh();
                }
                // Further clicks are blocked while an update is in progress, until its screen
                // returns or the device disconnects.
                mRecyclerView.setClickable(false);
                break;
        }
    }

    @Override
    @RequiresApi(api = 24)
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        entryPointNeeded = true;

        // Set the content view
        setContentView(R.layout.update_pop_up);

        // EXTRA_DEVICES must hold a HashMap from device to display name. Its values become the row
        // titles in onBindViewHolder.
        mDevices = (HashMap<Device, String>) getIntent().getExtras().get(EXTRA_DEVICES);
        mForceUpdateVerif = getIntent().getBooleanExtra(EXTRA_FORCE_UPDATE_VERIFICATION, false);
        ImageView cover = (ImageView) findViewById(R.id.cover);
        cover.setImageResource(R.drawable.cover_fw_update);

        mRecyclerView = (RecyclerView) findViewById(android.R.id.list);
        // The header holds the update-all button and the empty-message and list containers. It is
        // inflated against the RecyclerView and handed to the adapter, which shows it at position
        // 0.
        View headerView = LayoutInflater.from(this).inflate(R.layout.update_pop_up_header, mRecyclerView, false);

        mAdapter = new Adapter(this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setHeaderView(headerView);

        Button askMeLater = (Button) findViewById(R.id.ask_me_later);
        askMeLater.setOnClickListener(this);
        mUpdateAll = (Button)headerView.findViewById(R.id.update_all);
        mUpdateAll.setOnClickListener(this);
        // The button stays disabled until checkDeviceAvailable finds a reachable row, either
        // during onResume or on a later broadcast.
        mUpdateAll.setEnabled(false);

        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.parent_layout);
        mSnackbarManager.setParent(coordinatorLayout);

        LinearLayout layoutRecycler = (LinearLayout) headerView.findViewById(R.id.recycler);
        LinearLayout layoutEmpty = (LinearLayout) headerView.findViewById(R.id.empty_message);

        // An empty map shows the empty message in the header instead of the list container.
        if (mDevices.isEmpty())
        {
            layoutEmpty.setVisibility(View.VISIBLE);
            layoutRecycler.setVisibility(View.GONE);
        }
        else
        {
            layoutEmpty.setVisibility(View.GONE);
            layoutRecycler.setVisibility(View.VISIBLE);
        }

        if (mForceUpdateVerif)
        {
            askMeLater.setText(R.string.quit);
        }
        else
        {
            askMeLater.setText(R.string.ask_me_later);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Only the last controller used is known, so only its listener is removed here.
        if(mController != null)
        {
            mController.unregisterDeviceListener(this);
        }
    }


    @Override
    public void onPause()
    {
        super.onPause();
        // Paired with the registration in onResume, so row states only follow broadcasts while the
        // activity is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverScanner);
    }

    @Override
    public String[] onRegisterScanner()
    {
        return new String[]{"BLE_SCANNER"};
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, final @NonNull String[] permissions,
            final @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mSnackbarManager.onRequestPermissionsResult(grantResults);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Receives local broadcasts whose action is the SmartControlApplication class name. These
        // carry the scanned devices that mReceiverScanner handles.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverScanner, new IntentFilter(SmartControlApplication.class.getName()));

        notify(this, "SUCCEED_MESSAGE");

        if (!mDevices.isEmpty())
        {
            // The rows are rebuilt from the map on every resume, so devices removed in
            // onActivityResult disappear from the list. refreshWithDeviceManager then applies the
            // scanned states known so far.
            mAdapter.addAll(new ArrayList<>(mDevices.keySet()));
            refreshWithDeviceManager();
        }

        mSnackbarManager.show();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        mSnackbarManager.initPermissionAndServiceLocation();

        mSnackbarManager.initBluetoothAdapter(true);
    }

    @Override
    public void onConnected(final DeviceController controller)
    {
        // Switches that DeviceUtils reports as RCU or EGLOPIR go to the mesh update. Other
        // switches refresh mFirmwareVersion and are sent switch_command 3, and onWrite handles
        // that write. Plugs start the plug update, and any other type does nothing here.
        mController = controller;

        if (DeviceUtils.isSwitch(mDevice))
        {
            if (DeviceUtils.isRCUDevice(mDevice) || DeviceUtils.isEGLOPIR(mDevice))
            {
                startUpdateMesh();
            }
            else
            {
                AdvertisingPacket advertisingPacket = AdvertisingPacket.from(mDevice.scanRecord, (byte) -1);
                if (advertisingPacket != null && advertisingPacket.data != null)
                {
                    mFirmwareVersion = ManufacturerSpecificData.getFirmwareVersion(advertisingPacket.data,
                            DeviceUtils.isPlug(mController.getDevice().modelName), mFirmwareVersion);
                }
                if (mFirmwareVersion == null)
                {
                    FirmwareInfo firmwareInfo = FirmwareInfo.get(this, mDevice);
                    if (firmwareInfo != null)
                    {
                        mFirmwareVersion = firmwareInfo.version;
                    }
                }
                // Ask the switch to enter DFU mode
                controller.write("switch_command", 3);
            }
        }
        else if (DeviceUtils.isPlug(mDevice.modelName))
        {
            startPlugUpdate();
        }
    }

    @Override
    public void onDisconnected(final DeviceController controller, int... status)
    {
        // Resets the progress message and makes the list clickable again, as the start of
        // onActivityResult does.
        notify(this, "SUCCEED_MESSAGE");
        mRecyclerView.setClickable(true);
    }

    @Override
    public void onRead(final DeviceController controller, final String property, final Object... values)
    {

    }

    @Override
    public void onWrite(final DeviceController controller, final String property, final Object... values)
    {
        // Reacts only to a switch_command write on an AwoxSmartSwitchController whose first value
        // is a byte array starting with 3, the DFU command sent in onConnected.
        if (controller instanceof AwoxSmartSwitchController && property.equals("switch_command") && values != null && values[0] != null)
        {
            byte[] commands = (byte[]) values[0];
            if (commands.length > 0 && commands[0] == 3)
            {
                // The listener is removed before the controller is disconnected. The Nordic update
                // then targets the connected Bluetooth address with its last byte incremented, the
                // same derivation onClick uses for switches already in DFU. Without FirmwareInfo
                // no update starts.
                controller.unregisterDeviceListener(this);
                Device device = controller.getDevice();
                FirmwareInfo firmwareInfo = FirmwareInfo.get(this, device);
                if (firmwareInfo != null)
                {
                    byte[] hardwareAddress = HardwareUtils.getAddress(
                            ((AwoxSmartSwitchController) controller).getBluetoothDevice().getAddress());
                    hardwareAddress[hardwareAddress.length - 1]++;
                    String address = HardwareUtils.getAddress(hardwareAddress);
                    Device clone = device.clone();
                    clone.hardwareAddress = address;
                    controller.disconnect();
                    notify(this, "SUCCEED_MESSAGE");
                    startUpdate(clone, firmwareInfo.resId);
                }

            }
        }
    }

    @Override
    public void onChange(final DeviceController controller, final String property, final Object... values)
    {

    }

    @Override
    public void onMtuChanged(final int mtu, final int status)
    {

    }

    //-------------------------------------
    // Inner Classes
    //-------------------------------------

    private class HeaderViewHolder extends RecyclerView.ViewHolder
    {
        //-------------------------------------
        // Constructors
        //-------------------------------------

        /**
         * Default Constructor.
         *
         * @param itemView The header view.
         */
        public HeaderViewHolder(final View itemView)
        {
            super(itemView);
        }
    }

    private class RoomViewHolder extends RecyclerView.ViewHolder
    {
        //-------------------------------------
        // Attributes - Public
        //-------------------------------------

        /** Text view. */
        public TextView displayName;

        //-------------------------------------
        // Constructors
        //-------------------------------------

        /**
         * Default Constructor.
         *
         * @param itemView The inflater view.
         */
        public RoomViewHolder(final View itemView)
        {
            super(itemView);

            // Room header rows show the room name in the view with id password and hide check_box.
            this.displayName = (TextView) itemView.findViewById(R.id.password);

            itemView.findViewById(R.id.check_box).setVisibility(View.GONE);
        }
    }

    private class DeviceViewHolder extends RecyclerView.ViewHolder
    {
        //-------------------------------------
        // Attributes - Public
        //-------------------------------------

        /** Device. */
        public Device device;

        /** Image view. */
        public ImageView icon;

        /** Text view. */
        public TextView text1;

        /** Text view. */
        public TextView text2;

        /** Image view. */
        public ImageView helper;

        //-------------------------------------
        // Constructors
        //-------------------------------------

        /**
         * Default Constructor.
         *
         * @param row The inflater view.
         */
        public DeviceViewHolder(final View row)
        {
            super(row);

            // device is filled in by onBindViewHolder, and onClick reads it through
            // getChildViewHolder.
            this.icon = (ImageView) row.findViewById(R.id.icon);
            this.text1 = (TextView) row.findViewById(R.id.friendly_name);
            this.text2 = (TextView) row.findViewById(R.id.password);
            this.helper = (ImageView)row.findViewById(R.id.help_pairing);
        }
    }

    /**
     * Backs the list with one flat item list. Position 0 shows the header view, and each later
     * position p shows mItems[p - 1], which is either a room name (String) or a Device.
     * getDeviceItems filters out the Devices for the activity's checks.
     */
    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        //-------------------------------------
        // Attributes - Public
        //-------------------------------------

        /** Room names and devices. */
        public ArrayList<Object> mItems;

        /** LayoutInflater. */
        public LayoutInflater mInflater;

        /** Header View. */
        public View mHeaderView;

        //-------------------------------------
        // Constructors
        //-------------------------------------

        /**
         * Default Constructor.
         *
         * @param context The context used to get the inflater.
         */
        public Adapter(final Context context)
        {
            this.mItems = new ArrayList<>();

            this.mInflater = LayoutInflater.from(context);
        }

        //-------------------------------------
        // Methods - Public
        //-------------------------------------

        /**
         * Set the content of the items.
         *
         * @param items
         *            The items to set.
         */
        public void addAll(final List<Device> items)
        {
            // Replaces all items. Each device is wrapped in a DeviceItem carrying its stored
            // display name and room, the wrappers are sorted, and then they are flattened into
            // room names and devices.
            this.mItems.clear();

            ArrayList<DeviceItem> itemsUpdated = new ArrayList<>();

            for (Device device : items)
            {
                DeviceItem deviceItem = new DeviceItem(device);
                deviceItem.displayName = getDisplayName(UpdatePopUpActivity.this, device);
                deviceItem.room = RoomUtils.getRoomName(UpdatePopUpActivity.this, device);
                itemsUpdated.add(deviceItem);
            }

            Collections.sort(itemsUpdated, new Comparator<DeviceItem>()
            {
                @Override
                public int compare(final DeviceItem lhs, final DeviceItem rhs)
                {
                    // Rooms compare case-insensitively. If either room is null, the rooms count as
                    // equal and the display names decide, also case-insensitively. If either name
                    // is null, the pair counts as equal and an error is logged.
                    int result = 0;
                    if (lhs.room != null && rhs.room != null)
                    {
                        result = lhs.room.compareToIgnoreCase(rhs.room);
                    }

                    if (result == 0)
                    {
                        if (lhs.displayName != null && rhs.displayName != null)
                        {
                            return lhs.displayName.compareToIgnoreCase(rhs.displayName);
                        }

                        Log.e(getClass().getName(),
                                "addAll() compare() lhs.displayName or rhs.displayName is null");

                        return 0;

                    }
                    return result;
                }
            });

            // A room name is inserted the first time it appears, checked with equals, so each name
            // occurs once; devices without a room get no header. Example: the sorted pairs
            // [Bedroom/A, Kitchen/B, Kitchen/C] give [Bedroom, A, Kitchen, B, C].
            for (DeviceItem deviceItem : itemsUpdated)
            {
                if (deviceItem.room != null && !this.contains(deviceItem.room))
                {
                    this.mItems.add(deviceItem.room);
                }
                this.mItems.add(deviceItem.device);
            }

        }

        /**
         * Check if the list contains the item.
         *
         * @param item
         *            The item.
         *
         * @return Boolean
         */
        public boolean contains(final Object item)
        {
            // Uses equals on the mixed list; addAll calls it with room names.
            return this.mItems.contains(item);
        }

        /**
         * Get the devices among the items.
         *
         * @return List
         */
        public ArrayList<Device> getDeviceItems()
        {
            ArrayList<Device> devices = new ArrayList<>();

            for (Object item : mItems)
            {
                if(item instanceof Device)
                {
                    devices.add((Device)item);
                }
            }

            return devices;
        }

        /**
         * Get the item at a position, null for the header.
         *
         * @param position The position.
         *
         * @return Object
         */
        public Object getItem(final int position)
        {
            // Position 0 is the header, so item indexes are shifted by one.
            if(position == 0)
            {
                return null;
            }
            else
            {
                return mItems.get(position - 1);
            }
        }

        /** {@inheritDoc} */
        @Override
        public int getItemCount()
        {
            // One extra slot for the header.
            return mItems.size() + 1;
        }

        /** {@inheritDoc} */
        @Override
        public int getItemViewType(final int position)
        {
            // View types are resource ids, and 0 is returned for an item of any other kind.
            Object object = getItem(position);
            //Header
            if(position < 1)
            {
                return R.id.view_type_header;
            }
            //Room header
            else if(object instanceof String)
            {
                return R.id.view_type_room_header;
            }
            //Device
            else if(object instanceof Device)
            {
                return R.id.view_type_device;
            }

            return 0;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
        {
            // The header is a fixed view and needs no binding.
            if (position == 0)
            {
                // Do nothing
            }
            else
            {
                final Object o = getItem(position);

                if(o instanceof String)
                {
                    String roomHeader = (String)o;
                    ((RoomViewHolder) holder).displayName.setText(roomHeader);
                }
                else if(o instanceof Device)
                {
                    final Device device = (Device) o;

                    ((DeviceViewHolder) holder).device = device;
                    ((DeviceViewHolder) holder).icon.setImageResource(com.melmelio.smart.control.util.DeviceUtils.getIcon(device));
                    ((DeviceViewHolder) holder).text1.setText(mDevices.get(device));
                    ((DeviceViewHolder) holder).text2.setText(com.melmelio.smart.control.util.DeviceUtils.getCommercialName(device));

                    // The activity is the click listener, and onClick's default case resolves the
                    // row through mRecyclerView.getChildViewHolder.
                    holder.itemView.setOnClickListener(UpdatePopUpActivity.this);

                    // Unreachable rows, meaning unscanned mesh devices or invalid devices, are
                    // drawn at 30% opacity. The help icon is shown and made clickable only for
                    // switches. Reachable rows reset to full opacity and hide the icon, because
                    // RecyclerView reuses holders between rows.
                    if((DeviceUtils.isMeshDevice(device) && !device.isScanned()) || !device.isValid())
                    {
                        ((DeviceViewHolder) holder).icon.setAlpha(0.3f);
                        ((DeviceViewHolder) holder).text1.setAlpha(0.3f);
                        ((DeviceViewHolder) holder).text2.setAlpha(0.3f);
                        if(DeviceUtils.isSwitch(device))
                        {
                            ((DeviceViewHolder) holder).helper.setVisibility(View.VISIBLE);
                            ((DeviceViewHolder) holder).helper.setOnClickListener(UpdatePopUpActivity.this);
                        }
                        else
                        {
                            ((DeviceViewHolder) holder).helper.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        ((DeviceViewHolder) holder).icon.setAlpha(1f);
                        ((DeviceViewHolder) holder).text1.setAlpha(1f);
                        ((DeviceViewHolder) holder).text2.setAlpha(1f);
                        ((DeviceViewHolder) holder).helper.setVisibility(View.GONE);
                    }

                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
        {
            RecyclerView.ViewHolder vh = null;
            // Returns null for an unknown view type.
            if (viewType == R.id.view_type_header)
            {
               // The single header view set through setHeaderView is reused for position 0.
               vh = new HeaderViewHolder(mHeaderView);
            }
            else if (viewType == R.id.view_type_room_header)
            {
                View row = mInflater.inflate(R.layout.list_item_room_header, parent, false);
                vh = new RoomViewHolder(row);
            }
            else if (viewType == R.id.view_type_device)
            {
                View row = this.mInflater.inflate(R.layout.list_item_device_update, parent, false);
                vh = new DeviceViewHolder(row);
            }
            return vh;
        }

        public void remove(Device device)
        {
            // Removes the first item equal to the device; it does not redraw the list.
            this.mItems.remove(device);
        }

        public void setHeaderView(View view)
        {
            this.mHeaderView = view;
            // Redraws so that position 0 shows the new header.
            notifyDataSetChanged();
        }

        public void update(Device device)
        {
            // The device must already be in the list: indexOf returns -1 otherwise, and add(-1,
            // device) throws IndexOutOfBoundsException. The stored equal object is swapped for the
            // given one at the same index, and the whole list is redrawn.
            int index = this.mItems.indexOf(device);
            this.mItems.remove(device);
            this.mItems.add(index, device);
            notifyDataSetChanged();
        }
    }
}
