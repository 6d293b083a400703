/*
 * Shows the sensors stored in the devices table as a list grouped under room headers, and keeps
 * the rows current from three sources. requery rebuilds the list from the database on resume and
 * whenever a DATA_CHANGED broadcast names the devices table. onScan swaps in scanned device data
 * and writes newer firmware versions back to the table. Local broadcasts about sensor state only
 * redraw the rows. The lifecycle order matters: onViewCreated binds the list and the host's
 * snackbar manager, and onActivityCreated then builds the adapter, which onResume needs before it
 * registers listeners and requeries. onPause removes those listeners and cancels the L4H check
 * timer, while taps open a sensor's history and long presses open its settings.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.application.AwoxActivity;
import com.melmelio.core.bluetooth.AdvertisingPacket;
import com.melmelio.core.bluetooth.ManufacturerSpecificData;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.devices.Sensor;
import com.melmelio.core.snackbar.SnackbarManager;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.EConnectionType;
import com.melmelio.smart.control.common.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Serves as its own scan listener and list click handler, so it is registered with DeviceScanner
 * only between onResume and onPause.
 */
public class SensorsFragment extends Fragment implements DeviceScanner.OnScanListener, AdapterView.OnItemClickListener,
                                                            AdapterView.OnItemLongClickListener {

    /**
     * Layout that onCreateView inflates; it must contain the list, empty view and
     * coordinatorLayout ids looked up in onViewCreated.
     */
    public static int LAYOUT_ID = R.layout.fragment_sensors;

    /**
     * Database helper obtained in onCreate and closed in onDestroy; requery and onScan read and
     * write the devices table through it.
     */
    public DatabaseHelper mHelper;
    public ListView mListView;
    public Adapter mAdapter;
    public DeviceScanner mScanner;
    public SnackbarManager mSnackbarManager;

    /**
     * Timer and task for the L4H provisioning check; requery creates them when a check is needed,
     * and onPause cancels and clears both so the next resume builds a fresh timer.
     */
    public Timer l4hConnexionCheckTaskTimer;
    public L4HConnectionChecker l4hConnexionChecktask;
    /**
     * Set by requery as soon as one sensor row is read, and not cleared there; onResume uses it to
     * show the snackbar and check internet access.
     */
    public boolean checkL4HProvision = false;

    /**
     * Holds two kinds of items: room name objects used as section headers and DeviceItem rows; the
     * runtime type of each item picks the row layout and view holder.
     */
    private static class Adapter extends ArrayAdapter<Object> {

        public LayoutInflater mInflater;

        public Adapter(Context context) {
            super(context, 0);
            mInflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            Object object = getItem(position);
            if (object instanceof DeviceItem) {
                SensorViewHolder holder = null;
                // The adapter declares a single view type, so header and sensor rows share one
                // recycling pool; a recycled view is reused only if its tag holds the matching
                // holder type, otherwise a new row is inflated.
                if (convertView != null) {
                    Object tag = convertView.getTag();
                    if (tag instanceof SensorViewHolder) {
                        holder = (SensorViewHolder) tag;
                    }
                }
                if (holder == null) {
                    convertView = mInflater.inflate(R.layout.list_item_sensor, parent, false);
                    holder = new SensorViewHolder(convertView);
                    convertView.setTag(holder);
                }
                DeviceItem deviceItem = (DeviceItem) object;
                // A custom image URI stored for the device takes priority over the default model
                // cover.
                if (deviceItem.image != null) {
                    holder.icon.setImageURI(Uri.parse(deviceItem.image));
                } else {
                    holder.icon.setImageResource(com.melmelio.smart.control.util.DeviceUtils.getCover(deviceItem.device));
                }
                holder.displayName.setText(deviceItem.displayName);
                String modelName = com.melmelio.smart.control.util.DeviceUtils.getCommercialName(deviceItem.device);
                holder.modelName.setText(modelName);

                // The controller comes from the scan map keyed by device and may be null; in that
                // case the state label is not updated and keeps its previous text.
                BluefiController controller = (BluefiController) DeviceManager.getInstance().getScannedDeviceToControllerMap().get(deviceItem.device);

                // Rows are fully opaque only when the device is reached through the gateware
                // connection; any other connection type draws the row at 30% opacity.
                if (deviceItem.device.getConnectionType() == EConnectionType.GATEWARE) {
                    convertView.setAlpha(1f);
                } else { // dim the row
                    convertView.setAlpha(0.3f);
                }

                if (deviceItem.device.isBatteryOnDevice()) {
                    // The battery icon is shown only as a low-battery warning: a level of 24 shows
                    // it with drawable level 0, while 25 or more hides it.
                    if (deviceItem.device.getBatteryLevel() < 25) {
                        holder.battery.getDrawable().setLevel(0);
                        holder.battery.setVisibility(View.VISIBLE);
                    } else { // don't show
                        holder.battery.setVisibility(View.GONE);
                    }
                } else {
                    holder.battery.setVisibility(View.GONE);
                }

                if (controller != null) {
                    Boolean state = controller.getSensorState();

                    // A null state means no state is known yet, so the label is cleared instead of
                    // keeping text from a recycled row.
                    if (state != null) {
                        // Assumes the descriptor of each listed device is a Sensor; requery lists
                        // only models that carry the sensor prefix.
                        String stateLabel = ((Sensor) deviceItem.device.getDeviceDescriptor()).getLabelForState(state);
                        holder.stateLabel.setText(stateLabel);
                    } else {
                        holder.stateLabel.setText("");
                    }
                } else {
                    Log.e(Adapter.class.getName(), "getView() controller null for " + deviceItem.device.getDeviceDescriptor());
                }
            } else {
                HeaderViewHolder holder = null;
                if (convertView != null) {
                    Object tag = convertView.getTag();
                    if (tag instanceof HeaderViewHolder) {
                        holder = (HeaderViewHolder) tag;
                    }
                }
                if (holder == null) {
                    convertView = mInflater.inflate(R.layout.list_item_header, parent, false);
                    holder = new HeaderViewHolder(convertView);
                    convertView.setTag(holder);
                }
                // The header object is null when a room column is null, and then the title text is
                // not set.
                if (object != null) {
                    holder.title.setText(object.toString());
                }
            }
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only sensor rows are enabled, so ListView delivers item clicks for DeviceItem
            // positions and not for headers.
            return getItem(position) instanceof DeviceItem;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes ListView check isEnabled for each position instead of treating
            // every row as enabled.
            return false;
        }

        private static class HeaderViewHolder {

            public TextView title;

            public HeaderViewHolder(View convertView) {
                title = (TextView) convertView.findViewById(android.R.id.title);
            }
        }

        private static class SensorViewHolder {

            public ImageView icon;
            public TextView displayName;
            public TextView modelName;
            public ImageView battery;
            public TextView stateLabel;

            public SensorViewHolder(View convertView) {
                icon = (ImageView) convertView.findViewById(R.id.icon);
                // The display name is written into the view with id model_name, and the commercial
                // model name into friendly_name.
                displayName = (TextView) convertView.findViewById(R.id.model_name);
                modelName = (TextView) convertView.findViewById(R.id.friendly_name);
                battery = (ImageView) convertView.findViewById(R.id.battery);
                stateLabel = (TextView) convertView.findViewById(R.id.sensor_state_label);
            }
        }
    }

    /**
     * Linear search for the row whose device has the same uuid; it returns null when nothing
     * matches, including when the list is empty.
     */
    private DeviceItem getDeviceItem(Device device) {
        for (int i = 0; i < mAdapter.getCount(); ++i) {
            Object object = mAdapter.getItem(i);
            if (object instanceof DeviceItem) {
                DeviceItem deviceItem = (DeviceItem) object;
                if (deviceItem.device.uuid.equals(device.uuid)) {
                    return deviceItem;
                }
            }
        }
        return null;
    }

    /**
     * Registered on the activity in onActivityCreated and removed in onDestroyView; it rebuilds
     * the list only for changes to the devices table.
     */
    public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("TABLE_NAME").equals("devices")) {
                requery();
            }
        }
    };

    /**
     * Rebuilds the adapter from the devices table and syncs each row's device with the in-memory
     * DeviceManager cache. Rows arrive sorted by room, and a header is added the first time a room
     * name appears, so each sensor follows its room header.
     */
    private void requery() {
        mAdapter.clear();
        String[] projection = new String[] {
            "uuid",
            "friendlyName",
            "modelName",
            "displayName",
            "macAddress",
            "room",
            "image",
            "hardwareVersion",
            "version"
        };
        List<Device> devicesWithVersionChanged = new ArrayList<Device>();
        String whereClause = "modelName LIKE ?";
        // LIKE with a trailing % matches model names that start with the sensor prefix, so only
        // sensor models are listed.
        String[] modelNamePrefix = {Sensor.MODEL_NAME_PREFIX + "%"};
        // Sorting by room first keeps each room's sensors together, which the header insertion
        // depends on; NOCASE makes both sort keys case-insensitive.
        String orderBy = "room COLLATE NOCASE ASC"
                            + ", " + "displayName COLLATE NOCASE ASC";
        Cursor cursor = mHelper.query("devices", projection, whereClause, modelNamePrefix, orderBy);
        while (cursor.moveToNext()) {
            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            // The cached device is reused so that state gathered from scans and controllers
            // survives the rebuild; the cast assumes these devices are cached as BluefiDevice.
            BluefiDevice device = (BluefiDevice) DeviceManager.getInstance().getDeviceByUUID(uuid);
            if (device == null) {
                device = new BluefiDevice(uuid
                    , cursor.getString(cursor.getColumnIndex("friendlyName"))
                    , cursor.getString(cursor.getColumnIndex("modelName")));

                DeviceManager.getInstance().putDevice(device.uuid, device); // add a new device if needed
            } else {
                String cachedVersion = device.firmwareVersion;
                String databaseVersion = cursor.getString(cursor.getColumnIndex("version"));
                // When the cached firmware version differs from the table, the cache wins. For
                // example, cached 1.2 against table 1.1 queues the device so its row is rewritten
                // to 1.2 after the cursor closes. A null cached version leaves the table
                // untouched.
                if (cachedVersion != null && !cachedVersion.equals(databaseVersion)) {
                    // set the version in the database to the cached value.
                    device.firmwareVersion = cachedVersion;
                    devicesWithVersionChanged.add(device);
                }
            }
            String hardwareVersion = cursor.getString(cursor.getColumnIndex("hardwareVersion"));
            // A null or empty column keeps any hardware version the device already has.
            if (!TextUtils.isEmpty(hardwareVersion)) {
                device.hardwareVersion = hardwareVersion;
            }

            DeviceItem deviceItem = new DeviceItem(device);
            deviceItem.displayName = cursor.getString(cursor.getColumnIndex("displayName"));
            deviceItem.room = cursor.getString(cursor.getColumnIndex("room"));
            deviceItem.image = cursor.getString(cursor.getColumnIndex("image"));
            // getPosition compares with equals, so each room header is added only once; a null
            // room adds a null item, which is drawn as a header without a title.
            if (mAdapter.getPosition(deviceItem.room) == -1) {
                mAdapter.add(deviceItem.room);
            }
            mAdapter.add(deviceItem);
            checkL4HProvision = true;
        }
        cursor.close();

        // When at least one sensor is listed, the gateware scanner is marked as needing the cloud.
        // If L4H provisioning has not been checked yet, a gateware scan starts and the check task
        // is scheduled on the timer after its delay.
        if (checkL4HProvision) {
            DeviceScanner.getInstance().getGatewareScanner().setCloudNeeded(true);

            if (!DeviceScanner.getInstance().getGatewareScanner().hasCheckedL4HProvision()) {
                // The timer is kept across requeries until onPause cancels it, because a cancelled
                // Timer cannot schedule new tasks.
                if(l4hConnexionCheckTaskTimer == null)
                    l4hConnexionCheckTaskTimer = new Timer();
                l4hConnexionChecktask = new L4HConnectionChecker(getResources().getString(R.string.cloud_account_type), l4hConnexionCheckTaskTimer);

                DeviceScanner.getInstance().startGatewareScan();
                l4hConnexionChecktask.schedule(l4hConnexionCheckTaskTimer, L4HConnectionChecker.DELAY_BETWEEN_CHECK);
            }
        }

        // The queued version writes run only after the query cursor is closed, so the table is not
        // updated while it is being read.
        for (Device device : devicesWithVersionChanged) { // for firmware upgrades
            ContentValues values = new ContentValues();
            values.put("version", device.firmwareVersion);
            // The uuid is passed as the LIKE pattern, which selects that device's row.
            SelectionBuilder selectionBuilder = new SelectionBuilder().where("uuid LIKE ?", device.uuid);
            mHelper.update("devices", values, selectionBuilder.getSelection(),
                selectionBuilder.getSelectionArgs());
        }
    }

    /**
     * Shows the sensor help layout in a dialog with no buttons; the user dismisses it with back or
     * by tapping outside.
     */
    private void showHelp() {
        View view = View.inflate(getActivity(), R.layout.dialog_sensor_help, null);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.help)
                .setView(view)
                .show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before onResume calls requery; mListView is already set, because
        // onViewCreated runs before this method.
        mAdapter = new Adapter(getActivity());
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setAdapter(mAdapter);
        // DATA_CHANGED arrives as an activity-level broadcast, unlike the local broadcasts handled
        // by mReceiverLocal.
        IntentFilter intentFilter = new IntentFilter("com.melmelio.smart.control.action.DATA_CHANGED");
        getActivity().registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The helper is built from the application context, so it does not keep a reference to
        // this fragment's activity.
        mHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        mScanner = DeviceScanner.getInstance();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_help_add, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LAYOUT_ID, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Once the helper is closed here, requery and onScan must not run again.
        mHelper.close();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration made in onActivityCreated.
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only DeviceItem positions are enabled, so the cast holds for clicks. The row's tag is a
        // SensorViewHolder, and its current label text is passed to the history screen.
        DeviceItem deviceItem = (DeviceItem) mAdapter.getItem(position);
        if (deviceItem != null) {
            Intent intent = new Intent(getActivity(), HistoryActivity.class);
            intent.putExtra("device", deviceItem.device);
            Adapter.SensorViewHolder sv = (Adapter.SensorViewHolder) view.getTag();
            intent.putExtra("device_name", deviceItem.displayName);
            intent.putExtra("current_state", sv.stateLabel.getText());
            intent.putExtra("device_uuid", deviceItem.device.uuid);
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        DeviceItem deviceItem = (DeviceItem) mAdapter.getItem(position);

        // The settings screen opens even when no item is found, but without the device extra.
        Intent intent = new Intent(getActivity(), DeviceSettingsActivity.class);

        if (deviceItem != null) {
            intent.putExtra("device", deviceItem.device);
        }
        startActivity(intent);

        // Returning true consumes the long press, so onItemClick does not also fire.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.help:
            showHelp();
            break;
        case R.id.add:
            Intent intent = new Intent(getActivity(), SensorScannerActivity.class);
            // Started through the activity with request code 2, so the result goes to the
            // activity's onActivityResult and not to this fragment's.
            getActivity().startActivityForResult(intent, 2);
            break;
        default:
            return false;
        }
        return true;
    }

    /**
     * Registered in onResume and removed in onPause. It only redraws rows, because getView reads
     * sensor state and battery level fresh from the controllers and devices each time.
     */
    public final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The null check ignores broadcasts that arrive before onActivityCreated has built the
            // adapter.
            if (mAdapter != null) {
                if (intent.hasExtra("SENSOR_STATE")) {
                    mAdapter.notifyDataSetChanged();
                } else if (intent.hasExtra("DEVICE")) {
                    Device device = intent.getParcelableExtra("DEVICE");
                    // Device broadcasts cause a redraw only when the device is a sensor.
                    if (device.isSensor()) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    @Override
    public void onPause() {
        // Undoes each registration made in onResume; the snackbar manager belongs to the host
        // activity and is reset here.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiverLocal);
        super.onPause();
        mScanner.unregisterOnScanListener(this);
        mSnackbarManager.reset();

        // Cancelling the Timer discards its pending tasks, and clearing the field lets the next
        // requery create a new timer.
        if(l4hConnexionCheckTaskTimer != null){
            l4hConnexionCheckTaskTimer.cancel();
            l4hConnexionCheckTaskTimer = null;
        }

        if(l4hConnexionChecktask != null){
            l4hConnexionChecktask.cancel();
            l4hConnexionChecktask = null;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiverLocal,
                new IntentFilter(SmartControlApplication.class.getName()));
        mScanner.registerOnScanListener(this);
        // requery runs after the scan listener is registered, so scan results arriving later
        // update the freshly built rows.
        requery();

        // For each adapter position that holds a DeviceItem and has a child view at the same
        // index, that child view is set disabled.
        if(mAdapter != null && mListView != null) {
            for(int position = 0 ; position < mAdapter.getCount() ; position++) {
                if(mListView.getChildAt(position) != null && mListView.getItemAtPosition(position) != null
                    && mListView.getItemAtPosition(position) instanceof DeviceItem ) {
                    mListView.getChildAt(position).setEnabled(false);
                }
            }
        }

        // checkL4HProvision has just been updated by requery, so the snackbar appears only once a
        // sensor has been listed.
        if(checkL4HProvision){
            mSnackbarManager.show();
            mSnackbarManager.checkInternetAccess(checkL4HProvision);
        }
    }

    @Override
    public void onScan(DeviceScanner scanner, Device device) {
        // Finds the row by uuid and stops at the first match; scanned devices that are not in the
        // list are ignored.
        for (int i = 0; i < mAdapter.getCount(); ++i) {
            Object object = mAdapter.getItem(i);
            if (object instanceof DeviceItem) {
                DeviceItem deviceItem = (DeviceItem) object;
                if (deviceItem.device.uuid.equals(device.uuid)) {
                    AdvertisingPacket packet = null;

                    if (device.scanRecord == null) {
                        Log.e(SensorsFragment.class.getName(), "onScan() scanRecord is null for device = " + device.toString());
                    } else {
                        // The packet is parsed only when a scan record is present; without it the
                        // firmware and battery updates are skipped, but the row still takes the
                        // scanned device.
                        packet = AdvertisingPacket.from(device.scanRecord, (byte) -1);
                    }

                    if (packet != null) { // check for firmware upgrade
                        String[] version = new String[] { "version" };
                        String whereClause = "uuid LIKE ?";
                        SelectionBuilder selectionBuilder = new SelectionBuilder().where(whereClause, device.uuid);
                        Cursor cursor = mHelper.query("devices", version,
                            selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), null);
                        if (cursor.moveToFirst()) {
                            String previousVersion = cursor.getString(
                                cursor.getColumnIndex("version"));
                            // The stored version is passed in along with a plug flag taken from
                            // the model name. The table is updated only when the derived version
                            // differs, and TextUtils.equals treats two nulls as equal.
                            String newVersion = ManufacturerSpecificData.getFirmwareVersion(packet.data,
                                DeviceUtils.isPlug(device.modelName), previousVersion);
                            if (!TextUtils.equals(previousVersion, newVersion)) {
                                ContentValues values = new ContentValues();
                                values.put("version", newVersion);
                                mHelper.update("devices", values, selectionBuilder.getSelection(),
                                    selectionBuilder.getSelectionArgs());
                            }
                        }
                        cursor.close();
                    }

                    // The row now holds the scanned device object, which later getView calls and
                    // controller lookups use.
                    deviceItem.device = device;
                    deviceItem.device.setLinkedByScan(true);
                    if (packet != null) {
                        // -1 is the fallback when no battery level is found. For example, 80 is
                        // stored, while 101 or -1 leaves the previous level in place.
                        int battery_level = ManufacturerSpecificData.getBatteryLevel(packet.data, -1);
                        if(battery_level != -1 && battery_level <= 100) {
                            deviceItem.device.setBatteryLevel(battery_level);
                        }
                    }
                    mAdapter.notifyDataSetChanged();

                    return;
                }
            }
        }
    }

    /**
     * Nothing is done when a scan starts or finishes; rows change only for each scanned device.
     */
    @Override
    public void onScanFinished(DeviceScanner scanner) {

    }

    @Override
    public void onScanStarted(DeviceScanner scanner) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (ListView) view.findViewById(android.R.id.list);
        mListView.setEmptyView(view.findViewById(android.R.id.empty));
        // Requires the host activity to be of the type cast here, because the fragment shares that
        // activity's snackbar manager.
        mSnackbarManager = ((AwoxActivity) getActivity()).mSnackbarManager;
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        // Snackbars shown through the manager attach to this fragment's coordinator layout.
        mSnackbarManager.setParent(coordinatorLayout);
    }

}
