/*
 * Lists devices the user can add and opens the setup wizard for the one tapped. Each resume clears
 * the list and refills it with a DIO1 placeholder, the currently connected device and known
 * gateware devices; BLE scan results then arrive through onScan, which drops devices that fail the
 * filters or are already stored. A local broadcast receiver takes devices out again, and an
 * adapter observer switches the empty view. The scan listener, receiver and observer are
 * registered in onResume and removed in onPause, and a successful wizard result closes this
 * screen.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melmelio.core.DIO1Controller;
import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.impl.ESPTouchFinder;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.impl.GatewareControllerInterface;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.impl.TelinkBluefiController;
import com.melmelio.core.impl.WifiESPDeviceFinder;
import com.melmelio.core.impl.WifiProvisioningListener;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DIO1_Mock_Device;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.EConnectionType;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.smart.control.common.Log;

import java.util.Timer;
import java.util.TimerTask;

public class DeviceScannerActivity extends ToolbarActivity implements DeviceScanner.OnScanListener,
        View.OnClickListener, View.OnLongClickListener, WifiESPDeviceFinder {

    public static String PREFERENCE_KEY_CLOUD_ID = "cloud_id";
    public static final String[] SCANNERS = new String[]{"BLE_SCANNER"};
    public static final int LAYOUT_ID = R.layout.activity_device_scanner;
    public final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Removes the broadcast device from the list: Bluefi devices once they are no longer
            // BLE advertised, other devices once they are linked neither by scan nor by the gateway.
            // Only the first equal item is handled.
            Device device = intent.getParcelableExtra("DEVICE");

            if (mAdapter != null) {
                for (Device item : mAdapter.getItems()) {
                    if (item.equals(device)) {
                        if (device.isBluefiDevice()) {
                            BluefiController controller = (BluefiController) DeviceManager.getInstance().getController(device, false);
                            // A Bluefi device that is still advertised over BLE stays listed even
                            // though it was broadcast.
                            if (!controller.isBLEAdvertised()) {
                                mAdapter.remove(item);
                            }
                            return;
                        }

                        if (!device.getLinkedByScan() && !device.getIsLinkedByGatewareScan()) {
                            mAdapter.remove(item);
                        }
                        return;
                    }
                }
            }
        }
    };
    /**
     * Hides the empty view on any insertion and shows it once a removal leaves no rows; each
     * visibility change is posted to the UI thread.
     */
    public RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mEmptyView.setVisibility(android.view.View.GONE);
                }
            });
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            if (mAdapter.getItemCount() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mEmptyView.setVisibility(android.view.View.VISIBLE);
                    }
                });
            }
        }
    };
    public DatabaseHelper databaseHelper;
    public SharedPreferences mPreferences;
    public DeviceScannerAdapter mAdapter;
    public LinearLayout mEmptyView;
    public RecyclerView mRecyclerView;
    public ESPTouchFinder espTouchFinder;
    public WifiProvisioningListener snackbarListener;

    /**
     * Lists a known gateware device only if it is not an ESP, DIO1, sensor or legacy bridge
     * device, is not yet in the database and has a controller. Mesh and Telink Bluefi controllers
     * are skipped.
     */
    private void addGatewareDeviceInListAdapter(Device device) {
        if (!device.isWifiESPDevice() && !device.isDIO1Device() && !device.isSensor() && !DeviceUtils.isLegacyBridgeDevice(device)) {
            // Check if we already added to the database
            if (!DevicesDbHelper.isDeviceExist(databaseHelper, device)) {

                DeviceController deviceController = (DeviceController) DeviceManager.getInstance().getController(device, false);

                if (deviceController == null) {
                    Log.e(DeviceScannerActivity.class.getName(), "addGatewareDeviceInListAdapter() deviceController not found for device " + device.modelName);
                    return;
                }

                if (deviceController instanceof MeshController) {
                    return;
                }

                if (deviceController instanceof TelinkBluefiController) {
                    return;
                }

                // Every other controller that reaches here must implement
                // GatewareControllerInterface, or this cast throws ClassCastException.
                Device bridge = ((GatewareControllerInterface) deviceController).getMasterBridgeDevice();

                // only list the device if it has no bridge, a Lightify bridge or a bridge already in the database
                if (bridge == null || bridge.modelName.equals("LightifyBridge") || (DevicesDbHelper.isDeviceExist(databaseHelper, bridge))) {
                    mAdapter.add(device);
                }
            }
        }
    }

    /**
     * True when the devices table has at least one row matching the uuid; because LIKE is used,
     * percent or underscore characters in a uuid act as wildcards.
     */
    private boolean isAdded(Device device) {
        boolean flag = false;
        SelectionBuilder builder = new SelectionBuilder();
        builder.where("uuid LIKE ?", device.uuid);
        Cursor cursor = databaseHelper.query("devices", new String[]{"uuid"}, builder
                .getSelection(), builder.getSelectionArgs(), null);
        if (cursor.moveToNext()) {
            flag = true;
        }
        cursor.close();
        return flag;
    }

    /**
     * Stops at the first DIO1 bridge whose gateware controller is connected and then adds one new
     * device built from the mock DIO1 descriptor. With no such bridge nothing is added.
     */
    private void loadDIO1ProductPlaceholder() {
        boolean existBridgeDIO1 = false;
        for (Device device : DeviceManager.getInstance().getBridgeWifiDIO1Set()) {
            DIO1Controller controller = (DIO1Controller) DeviceManager.getInstance().getController(device, true);

            if (controller.getGatewareController() != null && controller.getGatewareController().isConnected()) {
                existBridgeDIO1 = true;
                break;
            }
        }
        if (existBridgeDIO1) {
            //create a brand new DIO1 device and populate the adapter
            Device dio1Device = DeviceDescriptor.getDeviceDescriptor(DIO1_Mock_Device.MODEL_NAME).getNewDevice();
            mAdapter.add(dio1Device);
        }
    }

    private void loadExistingGatewareDevice() {
        // Each converted gateware device goes through the same filters as
        // addGatewareDeviceInListAdapter.
        for (Device device : mDeviceScanner.getGatewareDevicesConverted()) {
            addGatewareDeviceInListAdapter(device);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the one onClick uses for the wizard; only RESULT_OK closes this list,
        // and other results leave it open.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    finish();
                }
        }
    }

    @Override
    public void onClick(View view) {
        // The holder's device is the one set in DeviceScannerAdapter.onBindViewHolder.
        final Device device = ((DeviceScannerAdapter.DeviceViewHolder) mRecyclerView.getChildViewHolder(view)).device;
        if (device.isBluefiDevice()) {
            // A device flagged as Bluefi whose object is not a BluefiDevice is refused the same
            // way as a provisioned one.
            if (!(device instanceof BluefiDevice) || ((BluefiDevice) device).isProvisioned()) {
                /* Only bluefi devices not already provisioned can be provisioned */
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.dialog_device_already_provisioned))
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
            NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // Needs a connected Wi-Fi or mobile network; getNetworkInfo returns null for a network
            // type the phone lacks, hence the null check on mobile.
            if (!mWifi.isConnected() && (mMobile == null || !mMobile.isConnected())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.browse_device_need_internet))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            }
        } else if (device.isWifiESPDevice()) {
            // An ESP device needs provisioning info before setup; any running ESP touch discovery
            // is cancelled, the gateware scan is started with cloud access required, and a
            // connection checker is scheduled on a new timer.
            ESPTouchController espTouchController = (ESPTouchController) DeviceManager.getInstance().getController(device, true);

            if (espTouchController.getProvisioningInfo() == null) {
                Log.e(DeviceScannerActivity.class.getName(), "onClick() ESP device's ProvisioningInfo null => cannot provision");

                return;
            }

            if (this.espTouchFinder != null) {
                this.espTouchFinder.cancelDiscovery();
            }

            DeviceScanner.getInstance().getGatewareScanner().setCloudNeeded(true);
            Timer timer = new Timer();

            L4HConnectionChecker connectionChecker = new L4HConnectionChecker(getResources().getString(R.string.cloud_account_type), timer);

            DeviceScanner.getInstance().startGatewareScan();

            connectionChecker.schedule(timer, L4HConnectionChecker.DELAY_BETWEEN_CHECK);
        }

        // Reached by a Bluefi device that passed both checks, by an ESP device with provisioning
        // info and by every other device type.
        Intent intent = new Intent(this, DeviceWizardActivity.class);
        intent.putExtra("device", device);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        entryPointNeeded = true;
        databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
        mPreferences = getSharedPreferences(Constants.PREF_NAME_SMARTCONTROL, Context.MODE_PRIVATE);

        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mAdapter = new DeviceScannerAdapter(this, this, this);
        mEmptyView = (LinearLayout) findViewById(android.R.id.empty);
        // The empty view starts visible; the adapter observer hides it when the first row is
        // inserted.
        mEmptyView.setVisibility(View.VISIBLE);

        mRecyclerView = (RecyclerView) findViewById(android.R.id.list);
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Each side of every row gets the same margin, so two neighbouring rows end up
                // twice that distance apart.
                int margin = (int) getResources().getDimensionPixelSize(R.dimen.card_margin_half_2);
                outRect.set(margin, margin, margin, margin);
            }
        });
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onLongClick(View view) {
        // Only debug builds show the hardware address, plus the friendly name for mesh devices,
        // and consume the long press; otherwise false leaves it unhandled.
        if (BuildConfig.DEBUG_MODE) {
            final Device device = ((DeviceScannerAdapter.DeviceViewHolder) mRecyclerView.getChildViewHolder(view)).device;
            Toast.makeText(getApplicationContext(), device.hardwareAddress + (DeviceUtils.isMeshDevice(device) ? "\n" + device.friendlyName : ""), Toast.LENGTH_SHORT).show();
            return true;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.help_wifi_scan) {
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Matches the registration in onResume; RecyclerView throws IllegalStateException if the
        // same observer is registered twice.
        mAdapter.unregisterAdapterDataObserver(mObserver);

        // Unregister local broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverLocal);

        mDeviceScanner.unregisterOnScanListener(this);
    }

    @Override
    public String[] onRegisterScanner() {
        return SCANNERS;
    }

    @Override
    public void onResume() {
        super.onResume();

        mAdapter.registerAdapterDataObserver(mObserver);

        // Register local broadcast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal, new IntentFilter(SingletonApplication.INSTANCE.getApplicationContext().getClass().getName()));

        // The list is rebuilt on every resume in this order: placeholder, connected device, known
        // gateware devices. Scan results can arrive once the listener is registered, and add
        // ignores duplicates.
        mAdapter.clear();

        // manage DIO1 product, if a DIO1 bridge is connected display it in list adapter
        loadDIO1ProductPlaceholder();
        this.mDeviceScanner.registerOnScanListener(this);

        // The connected controller's device is listed only when its uuid is not stored yet and it
        // is not a Bluefi bridge.
        if (DeviceManager.getInstance().getConnectedController() != null && !isAdded(DeviceManager.getInstance().getConnectedController().getDevice())
                && !DeviceManager.getInstance().getConnectedController().getDevice().isBluefiBridgeDevice()) {

            if (mEmptyView.getVisibility() != android.view.View.GONE) {
                mEmptyView.setVisibility(android.view.View.GONE);
            }

            mAdapter.add(DeviceManager.getInstance().getConnectedController().getDevice());
        }

        // add the already known gateware devices
        loadExistingGatewareDevice();

        //reinit the snackBar with right parent and listener
        FrameLayout layout = (FrameLayout) findViewById(R.id.rootLayout);
        mSnackbarManager.setParent(layout);

        mSnackbarManager.initSnackbarWifiDiscovery(this);
    }

    @Override
    public void onScan(DeviceScanner scanner, Device device) {

        // A device needs a friendly name and must be neither a switch nor a legacy bridge. The
        // mesh clause rejects a device only when it is a legacy remote controller, a mesh device
        // and on an unknown mesh network; for example, a mesh device that is not a legacy remote
        // passes.
        Boolean acceptDevice = (device.friendlyName != null && (!DeviceUtils.isLegacyRemoteController(device) || !DeviceUtils.isMeshDevice(device) || MeshUtils.isKnownMeshNetwork(getApplicationContext(), device.friendlyName)) && !DeviceUtils.isSwitch(device) && !DeviceUtils.isLegacyBridgeDevice(device));

        if (!acceptDevice) {
            //discard device
            return;
        }

        // known devices are only listed again when they are unpaired mesh devices
        if (DevicesDbHelper.isDeviceExist(databaseHelper, device) && !Device.isMeshDeviceUnpaired(device.friendlyName)) {
            return;
        }

        // For gateware devices an advertised Bluefi bridge is added and then the device may be
        // offered again on the controller path below; add ignores the second copy.
        if (device.getConnectionType() == EConnectionType.GATEWARE) {
            //bridge behavior
            if (device.isBluefiDevice() && !device.isSensor()) {
                BluefiController bluefiController = (BluefiController) DeviceManager.getInstance().getController(device, false);
                if (bluefiController.isBLEAdvertised()) {
                    mAdapter.add(device);
                }
            }

            //add the controlled device
            //1.get controller for controlled device
            DeviceController deviceController = (DeviceController) DeviceManager.getInstance().getController(device, false);

            if (deviceController instanceof GatewareController) {
                Device bridge = ((GatewareController) deviceController).getMasterBridgeDevice();

                // only list the device if it has no bridge or its bridge is already in the database
                if (bridge == null || (DevicesDbHelper.isDeviceExist(databaseHelper, bridge))) {
                    mAdapter.add(device);
                }
            } else {
                // The log names the controller class, or "null" when no controller was found.
                Log.e(DeviceScannerActivity.class.getName(), "onScan() controller of bridge controlled by gateware is not a a gateware controller instance " + (deviceController == null ? "null" : deviceController.getClass().getName()));
            }
        } else if (device.isBluefiDevice()) {
            // Bluefi sensors outside gateware are never listed; other Bluefi devices are listed
            // only while BLE advertised.
            if (!device.isSensor()) {
                BluefiController bluefiController = (BluefiController) DeviceManager.getInstance().getController(device, false);

                if (bluefiController.isBLEAdvertised()) {
                    mAdapter.add(device);
                }
            }
        } else {
            // Any accepted device that is neither gateware nor Bluefi is listed as is.
            mAdapter.add(device);
        }
    }

    @Override
    public void onScanFinished(DeviceScanner scanner) {
    }

    @Override
    public void onScanStarted(DeviceScanner scanner) {
    }

    @Override
    public void setContentView() {
        setContentView(LAYOUT_ID);
    }

    @Override
    public void startWifiESPDiscoveryProcess() {
        Intent intent = new Intent(this.getApplicationContext(), WifiDiscoveryActivity.class);
        // The intent is started from the application context, which requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);

        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread 2000 ms after the discovery screen starts, closing this
                // list; cancelling then ends the timer's thread.
                finish();
                timer.cancel();
            }
        };
        timer.schedule(task, 2000);
    }
}
