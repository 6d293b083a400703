/*
 * Lets the user choose which devices a switch is paired with, held on the switch as the
 * "switch_group_1" list of hardware addresses. onActivityCreated registers a data-change receiver
 * and requests the list; onRead stores it and requery rebuilds the rows from the devices table,
 * adds unknown rows for addresses matching no stored device, and ticks rows by membership. A row
 * click adds or removes its address in mSwitchAddresses and writes the whole list back. Between
 * onResume and onPause, scan results update the hardware addresses of listed devices.
 */
package com.melmelio.smart.control.switches;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.DeviceScannerActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.adapters.DevicesByRoomAdapter;

import java.util.ArrayList;
import java.util.Locale;

public class PairingFragment extends SwitchSettingsFragment implements SwipeRefreshLayout.OnRefreshListener,
        DeviceScanner.OnScanListener, View.OnClickListener, DevicesByRoomAdapter.OnDeviceItemClickListener {

    public static int LAYOUT_ID = R.layout.fragment_pairing;

    /**
     * Static, so getDevicesCount reports on the latest instance; onCreate resets it to false until
     * that instance's first read.
     */
    public static boolean mIsReadDevices;
    /**
     * Static and replaced wholesale by each read; requery and clicks compare addresses against it
     * by exact string equality.
     */
    public static ArrayList<String> mSwitchAddresses;
    public ArrayList<String> mKnownUuids;
    /**
     * Addresses of unknown rows the user unticked; requery lists them too, so an unticked unknown
     * row stays visible though its address left mSwitchAddresses.
     */
    public ArrayList<String> mUnknownRemovedAddress;

    public DeviceScanner mScanner;
    public DevicesByRoomAdapter mAdapter;

    public SwipeRefreshLayout mRefreshLayout;
    public RecyclerView mRecyclerView;
    public View mEmptyView;

    public String mUnknown;
    public String mUnknownDevice;

    /**
     * Registered in onActivityCreated and unregistered in onDestroyView; each broadcast rebuilds
     * the list.
     */
    public final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A data change occurred, requery
            requery();
        }
    };

    // Returns the paired devices count, or -1 until they have been read
    public static int getDevicesCount() {
        return mIsReadDevices ? mSwitchAddresses.size() : -1;
    }

    private void requery() {
        mRefreshLayout.setRefreshing(true);

        mAdapter.clear();
        // Rebuilt from the table on every call, so the loop over addresses below sees only current
        // devices.
        mKnownUuids.clear();

        final String[] projection = new String[]{
                "uuid",
                "friendlyName",
                "modelName",
                "displayName",
                "room",
                "image",
                "macAddress"
        };

        ArrayList<DeviceItem> items = new ArrayList<>();

        DatabaseHelper db = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        Cursor cursor = db.queryForAll("devices", projection,
                "room COLLATE NOCASE ASC, displayName COLLATE NOCASE ASC");
        while (cursor.moveToNext()) {
            Device device = new Device(cursor.getString(cursor.getColumnIndex("uuid")),
                    cursor.getString(cursor.getColumnIndex("friendlyName")),
                    cursor.getString(cursor.getColumnIndex("modelName")));
            device.hardwareAddress = cursor.getString(cursor.getColumnIndex("macAddress"));
            // Stored addresses are upper-cased with a fixed locale before being compared with the
            // switch's list, which uses exact string matching.
            if (!TextUtils.isEmpty(device.hardwareAddress)) {
                device.hardwareAddress = device.hardwareAddress.toUpperCase(Locale.US);
            }

            // Only BLE devices that are not switches themselves are offered as pairing targets.
            if (!DeviceUtils.isSwitch(device) && DeviceUtils.isBle(device)) {
                DeviceItem item = new DeviceItem(device);
                item.displayName = cursor.getString(cursor.getColumnIndex("displayName"));
                item.room = cursor.getString(cursor.getColumnIndex("room"));
                item.image = cursor.getString(cursor.getColumnIndex("image"));

                items.add(item);

                mKnownUuids.add(cursor.getString(cursor.getColumnIndex("uuid")));
            }
        }

        cursor.close();
        db.close();

        mAdapter.setItems(items);

        ArrayList<DeviceItem> addedItems = new ArrayList<>();

        ArrayList<String> addresses = new ArrayList<>();
        addresses.addAll(mSwitchAddresses);
        // Current pairings and unticked unknown addresses are checked together, so both kinds can
        // appear as unknown rows.
        addresses.addAll(mUnknownRemovedAddress);

        mAdapter.setUnknownRemovedAddress(mUnknownRemovedAddress);

        // Addresses that match no known device are listed as unknown devices
        for (String address : addresses) {
            // An address counts as known when the uuid derived from it by HardwareUtils.getUuid
            // belongs to a stored device.
            String uuid = HardwareUtils.getUuid(address);
            if (!mKnownUuids.contains(uuid)) {
                // The model name mUnknown is what later marks this row as unknown, both below and
                // in onDeviceItemClick.
                Device unknownDevice = new Device(uuid, "", mUnknown);
                unknownDevice.hardwareAddress = address;
                DeviceItem unknownItem = new DeviceItem(unknownDevice);
                unknownItem.displayName = address;
                unknownItem.room = mUnknownDevice;

                addedItems.add(unknownItem);
            }
        }

        mAdapter.addItems(addedItems);

        for (DeviceItem item : mAdapter.getDeviceItems()) {
            if (item.device.modelName.equals(mUnknown)) {
                // Unknown rows are ticked unless the user removed them; known rows are ticked when
                // their address is in the switch's list. A stored device whose address the switch
                // holds shows ticked, one it lacks shows unticked.
                mAdapter.setItemChecked(mAdapter.getPosition(item), !mUnknownRemovedAddress.contains(item.device.hardwareAddress));
            } else {
                mAdapter.setItemChecked(mAdapter.getPosition(item), mSwitchAddresses.contains(item.device.hardwareAddress));
            }
        }

        // The list replaces the empty view only once a requery has run, which first happens after
        // the read in onRead.
        mEmptyView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);

        mRefreshLayout.setRefreshing(false);
    }

    private void readCharacteristic() {
        mDeviceController.read("switch_group_1");
    }

    private void writeCharacteristic() {
        // The whole address list is written, not just the changed entry.
        mDeviceController.write("switch_group_1", mSwitchAddresses);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mRefreshLayout.setOnRefreshListener(this);

        final TextView header = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.list_item_description, mRefreshLayout, false);
        header.setText(R.string.pairing_description);

        mAdapter.setHeaderView(header);

        mRecyclerView.setVisibility(View.GONE);
        // Until the first requery the empty view is shown, and clicking it opens the device
        // scanner.
        mEmptyView.setVisibility(View.VISIBLE);
        mRecyclerView.setAdapter(mAdapter);

        mEmptyView.setOnClickListener(this);

        IntentFilter filter = new IntentFilter("com.melmelio.smart.control.action.DATA_CHANGED");
        getActivity().registerReceiver(mReceiver, filter);

        readCharacteristic();
    }

    @Override
    public void onClick(View v) {
        startActivity(new Intent(getActivity(), DeviceScannerActivity.class));
    }

    @Override
    public void onConnected(DeviceController controller) {
        readCharacteristic();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resetting the static state here makes getDevicesCount return -1 until this instance
        // receives its own read.
        mSwitchAddresses = new ArrayList<>();
        mIsReadDevices = false;
        mKnownUuids = new ArrayList<>();
        mUnknownRemovedAddress = new ArrayList<>();

        mScanner = DeviceScanner.getInstance();
        mAdapter = new DevicesByRoomAdapter(getActivity(), this);

        mUnknown = getString(R.string.unknown);
        mUnknownDevice = getString(R.string.unknown_device);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LAYOUT_ID, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Balances the registration made in onActivityCreated.
        getActivity().unregisterReceiver(mReceiver);

        mRefreshLayout.clearAnimation();
    }

    @Override
    public void onDeviceItemClick(final DeviceItem item, final boolean isChecked) {
        // Rows without a hardware address are ignored, since the switch list holds addresses.
        if (!TextUtils.isEmpty(item.device.hardwareAddress)) {
            // Acts only when the new tick state differs from current membership, so a repeated
            // click neither changes the list nor writes.
            if ((mSwitchAddresses.contains(item.device.hardwareAddress) && !isChecked) ||
                    (!mSwitchAddresses.contains(item.device.hardwareAddress) && isChecked)) {
                // The change is posted to this thread's Handler and runs after the current click
                // handling returns.
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        if (!isChecked) {
                            mSwitchAddresses.remove(item.device.hardwareAddress);

                            if (item.device.modelName.equals(mUnknown)) {
                                // Remembering the unticked unknown address keeps its row in the
                                // list on the next requery.
                                mUnknownRemovedAddress.add(item.device.hardwareAddress);

                                mAdapter.setUnknownRemovedAddress(mUnknownRemovedAddress);
                            }
                        } else {
                            mSwitchAddresses.add(item.device.hardwareAddress);

                            // Re-ticking drops the address from the removed list, since it is back
                            // in mSwitchAddresses.
                            if (mUnknownRemovedAddress.remove(item.device.hardwareAddress)) {
                                mAdapter.setUnknownRemovedAddress(mUnknownRemovedAddress);
                            }
                        }

                        writeCharacteristic();
                    }
                });
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mScanner.unregisterOnScanListener(this);
    }

    @Override
    public void onRead(DeviceController controller, String setting, Object... values) {
        if ("switch_group_1".equals(setting)) {
            mIsReadDevices = true;

            // Replaces the static list with the object read from the device; the cast is
            // unchecked.
            mSwitchAddresses = (ArrayList<String>) values[0];

            requery();
        }
    }

    @Override
    public void onRefresh() {
        requery();

        // Pulling to refresh reloads the table and also restarts the BLE scan so listed devices
        // can pick up fresh addresses.
        mScanner.restartBLEScan();
    }

    @Override
    public void onResume() {
        super.onResume();

        mScanner.registerOnScanListener(this);
    }

    @Override
    public void onScan(DeviceScanner scanner, Device scannedDevice) {
        boolean saved = false;

        DeviceItem item = mAdapter.getItem(scannedDevice.uuid);
        if (item != null) {
            Device existingDevice = item.device;
            if (existingDevice != null) {
                // The address is updated when the stored one is missing or differs from the
                // scanned one.
                if (existingDevice.hardwareAddress == null || !existingDevice.hardwareAddress.equals(scannedDevice.hardwareAddress)) {
                    item.device.hardwareAddress = scannedDevice.hardwareAddress;

                    saved = true;
                }

                // A device that fails isValid is marked as linked by scan, which also triggers an
                // adapter update.
                if (!mAdapter.getItem(scannedDevice.uuid).device.isValid()) {
                    mAdapter.getItem(scannedDevice.uuid).device.setLinkedByScan(true);

                    saved = true;
                }

                if (saved) {
                    // The adapter gets a fresh DeviceItem built from the scanned device, not the
                    // item changed above.
                    mAdapter.updateItem(new DeviceItem(scannedDevice));
                }
            }
        }
    }

    @Override
    public void onScanFinished(DeviceScanner scanner) {
    }

    @Override
    public void onScanStarted(DeviceScanner scanner) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);

        mRecyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        final SimpleItemAnimator animator = (SimpleItemAnimator) mRecyclerView.getItemAnimator();
        // Turning off change animations stops rows from cross-fading when updateItem rebinds them.
        animator.setSupportsChangeAnimations(false);

        mEmptyView = view.findViewById(android.R.id.empty);
    }
}
