/*
 * Lists the stored devices as a grid of cards grouped under room header strings, keeps each card
 * in step with live controller state, and drives a global on/off button. requery rebuilds the list
 * from the "devices" table on resume and whenever a DATA_CHANGED broadcast names that table. Local
 * broadcasts then patch single items in place, and refresh recomputes the button through the
 * adapter observer. onScan decides whether a scanned device opens the setup wizard, which
 * mLockWizard and a per-uuid preference guard, or goes into mBrokenDevices, which
 * checkBrokenDevice examines ten seconds after resume; onPause removes the receivers, observer,
 * callbacks and timers that onResume and requery set up.
 */
package com.melmelio.smart.control;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.AdapterDataObserver;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.application.AwoxActivity;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.impl.GatewareControllerInterface;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.model.Mesh;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.snackbar.SnackbarManager;
import com.melmelio.core.util.EConnectionType;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.DeviceUtils;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment is the click listener only of mFab, so onClick never looks at the view it is given
 * and always acts as the global on/off toggle.
 */
public class DevicesFragment extends HomeFragment implements View.OnClickListener {

    public static final int LAYOUT_ID = R.layout.fragment_devices;

    public RecyclerView mRecyclerView;
    public View mEmptyView;

    public DevicesFragmentAdapter mAdapter;

    public DeviceControlHelper mControlHelper;

    /**
     * Replaced in onStart with the devices read from the database; onScan uses it, through
     * Device.equals, to tell new devices from known ones, and the OTA check in onAttach walks it.
     */
    public List<Device> mDevices = new ArrayList<>();
    /**
     * Filled by onScan and read by checkBrokenDevice; both places that add to it check contains
     * first, so a device appears at most once.
     */
    public List<Device> mBrokenDevices = new ArrayList<>();
    /**
     * Carries the delayed checkBrokenDevice run; onPause removes all of its callbacks, so the
     * check is dropped if the fragment pauses before the delay ends.
     */
    public Handler mHandler = new Handler();
    public FloatingActionButton mFab;
    public ProgressBar mProgressBar;
    /**
     * Set by startWizard and cleared only when onActivityResult sees request code 5, so a second
     * wizard cannot open while one is on screen.
     */
    public boolean mLockWizard;
    /**
     * Set by requery when a stored row's descriptor is a Bluefi device; this class never sets it
     * back to false, so later requeries keep running the L4H check.
     */
    public boolean checkL4HProvision = false;
    /**
     * Stops a fast double tap from opening two control screens; onResume clears it when the user
     * comes back.
     */
    public boolean itemClickLocked = false;

    public SnackbarManager mSnackbarManager;
    /**
     * The timer and its task are created by requery and cancelled and set to null in onPause, so
     * the next requery builds fresh ones.
     */
    public Timer l4hConnexionCheckTaskTimer;
    public TimerTask l4hConnexionChecktask;

    /**
     * Walks mBrokenDevices and opens at most one UnpairedMeshDialog per call, stopping at the
     * first device that matches either case. Each device is looked up in DeviceManager by hardware
     * address so the comparison uses the latest scanned name; devices the manager no longer knows
     * are logged and skipped.
     */
    private void checkBrokenDevice() {
        SharedPreferences preferenceMesh =
                getActivity().getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE);
        String curMeshNetWorkName = preferenceMesh.getString("mesh_name", "");
        for (final Device device : mBrokenDevices) {

            boolean deviceExistInDataBase = DevicesDbHelper.isDeviceExist(mHelper, device);

            // The manager's copy is keyed by hardware address and reflects the most recent scan,
            // unlike the copy that was stored when onScan added the device.
            Device deviceFound = DeviceManager.getInstance().getDevices().get(device.hardwareAddress);
            if(deviceFound == null){
                Crashlytics.log(android.util.Log.ERROR,DevicesFragment.class.getSimpleName(),"checkBrokenDevice() : device not found for hardware address : device.hardwareAddress = "+device.hardwareAddress);
                Log.e(DevicesFragment.class.getSimpleName(), "device not found for hardware address "+device.hardwareAddress);
                continue;
            }

            // The device has been unpaired/reset and not deleted
            if (Device.isMeshDeviceUnpaired(device.friendlyName) && deviceExistInDataBase && device.friendlyName.equals(deviceFound.friendlyName)) {
                // The dialog takes the display name the user gave the card, since the device is
                // still in the database.
                DeviceItem brokenDevice = mAdapter.getDeviceItemOfDevice(device);
                new UnpairedMeshDialog(getActivity(), device, brokenDevice.displayName).init();
                // Only one dialog per check; other broken devices wait for the next resume.
                break;
            }
            // The device carries the current mesh name but is not in the database
            else if (device.friendlyName.equals(curMeshNetWorkName) && !deviceExistInDataBase) {
                // No stored row exists for this device, so the name shown comes from DeviceUtils
                // instead of the adapter.
                new UnpairedMeshDialog(getActivity(), device, DeviceUtils.getFriendlyName(device)).init();
                break;
            }
        }
    }

    /**
     * Passes the gateware devices the scanner has already converted through onScan, the same path
     * a live scan result takes; a null or empty list does nothing.
     */
    private void checkOnGatewareLightAdded() {
        final List<Device> devices = mScanner.getGatewareDevicesConverted();
        if (devices != null && !devices.isEmpty())
            for (final Device device : devices)
                onScan(mScanner, device);
    }

    /**
     * Counts valid DeviceItems (room header strings are skipped), how many of them are connecting,
     * and whether any has a stored power state of 1. A missing key defaults to 1, so a device
     * never toggled counts as on. Example: three valid devices, one stored as 0 and two with no
     * key, give value true and drawable level 1; if two valid devices are both connecting, the
     * progress bar takes the place of the button.
     */
    private void refresh() {
        int count = 0;
        int connectingCount = 0;
        boolean value = false;
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            Object item = mAdapter.getItem(i);
            if (item instanceof DeviceItem) {
                DeviceItem d = (DeviceItem) item;
                if (d.device.isValid()) {
                    count++;
                    if (mControlHelper != null && mControlHelper.isConnecting(d.device)) {
                        connectingCount++;
                    }
                    if (mPreferences.getInt(d.device.uuid, 1) == 1) {
                        value = true;
                    }
                }
            }
        }
        // With no valid device the button and progress bar both use GONE and take no space.
        if (count > 0) {
            // Show the progress bar only while every valid device is connecting
            if (connectingCount == count) {
                mFab.setVisibility(View.INVISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                mFab.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
            }
            // onClick reads this level back and sends the opposite value, so level 1 means the
            // next tap turns everything off.
            mFab.getDrawable().setLevel(value ? 1 : 0);
        } else {
            mFab.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps each DeviceItem's device for a clone of the matching scanned device held by
     * DeviceManager, matched with Device.equals and stopping at the first match, so rows just read
     * from the database pick up live scan data. The edited list is handed back to the adapter
     * through setItems.
     */
    private void refreshWithDeviceManager() {
        ArrayList<Object> items = mAdapter.getItems();
        for (Object object : items) {
            if (object instanceof DeviceItem) {
                DeviceItem item = (DeviceItem) object;

                for (Device device : DeviceManager.getInstance().getScannedDeviceToControllerMap().keySet()) {
                    if (item.device.equals(device)) {
                        // A device still advertising the default name keeps the stored model name.
                        if ("SimpleBLEPeripheral".equals(device.friendlyName)) {
                            device.modelName = item.device.modelName;
                        }
                        item.device = device.clone();
                        break;
                    }
                }
            }
        }
        mAdapter.setItems(items);
    }

    private void releaseLockedWizard() {
        mLockWizard = false;
    }

    /**
     * notifyDataSetChanged reaches onChanged, but notifyItemChanged does not, which is why
     * updateOnlyTheItemGiven calls refresh itself. Registered in onResume and unregistered in
     * onPause.
     */
    public final AdapterDataObserver mObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            refresh();
        }
    };

    /**
     * Registered for the app-wide DATA_CHANGED action; changes to any table other than "devices"
     * are ignored.
     */
    public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("devices".equals(intent.getStringExtra("TABLE_NAME"))) {
                requery();
            }
        }
    };

    /**
     * Receives per-device state from LocalBroadcastManager under the SmartControlApplication class
     * name. It first stores any POWER_STATE for the global button, then merges the broadcast
     * device into the matching adapter item and redraws only that item.
     */
    public final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Device d = intent.getParcelableExtra("DEVICE");

            if (mAdapter != null) {
                // Wraps the broadcast device in a new DeviceItem so indexOf can find it through
                // DeviceItem equality; the result is -1 when the device has no card.
                int position = mAdapter.getItems().indexOf(new DeviceItem(d));
                if (intent.hasExtra("POWER_STATE")) {// Keep the power state used by the
                    // global on/off button up to date
                    int powerState = intent.getIntExtra("POWER_STATE", 1);
                    // The -1 default forces a write when no value is stored yet; otherwise the
                    // preference is written only when the state changed.
                    if (powerState != mPreferences.getInt(d.uuid, -1)) {
                        mPreferences.edit().putInt(d.uuid, powerState).apply();
                    }
                }
                // The range check also covers a list that shrank between the lookup and this use.
                if ((position > -1) && (position < mAdapter.getItemCount())) {
                    DeviceItem tmpDeviceItem = (DeviceItem) mAdapter.getItem(position);
                    // The broadcast device may lack fields the card already has: the scan record,
                    // the model name of a device still using the default name, and a mesh id.
                    // Example: broadcast meshId 0 with card meshId 12 keeps 12.
                    if (d.scanRecord == null) {
                        d.scanRecord = tmpDeviceItem.device.scanRecord;
                    }
                    // A device still advertising the default name keeps the stored model name.
                    if ("SimpleBLEPeripheral".equals(d.friendlyName)) {
                        d.modelName = tmpDeviceItem.device.modelName;
                    }
                    if (d.meshId == 0 && tmpDeviceItem.device.meshId != 0) {
                        d.meshId = tmpDeviceItem.device.meshId;
                    }
                    tmpDeviceItem.device = d.clone();

                    // Redraws this card and its room header instead of the whole list.
                    updateOnlyTheItemGiven(position);
                }

            }
        }
    };

    public DeviceControlHelper getControlHelper() {
        return mControlHelper;
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LAYOUT_ID, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        mFab = (FloatingActionButton) view.findViewById(R.id.global_on_off_button);
        mProgressBar = (ProgressBar) view.findViewById(R.id.global_on_off_progress_bar);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.list_devices);
        ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        mEmptyView = view.findViewById(android.R.id.empty);

        // The snackbar manager belongs to the host activity, which must be an AwoxActivity;
        // pointing it at this fragment's CoordinatorLayout anchors its snackbars here.
        mSnackbarManager = ((AwoxActivity) getActivity()).mSnackbarManager;
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        mSnackbarManager.setParent(coordinatorLayout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRefreshLayout.setOnRefreshListener(this);
        mFab.setOnClickListener(this);

        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Half a card margin on every side, so two neighbouring cards end up a full margin
                // apart.
                int margin = getResources().getDimensionPixelSize(R.dimen.card_margin_half);
                outRect.set(margin, margin, margin, margin);
            }
        });
        mRecyclerView.setHasFixedSize(true);

        // The number of grid columns comes from resources, so it can change with screen
        // configuration.
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.columns_count));
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Room header strings fill the whole row and device cards take one column; with 3
                // columns a header spans 3.
                return mAdapter.getItem(position) instanceof String ? layoutManager.getSpanCount() : 1;
            }
        });
        mRecyclerView.setLayoutManager(layoutManager);
        // mAdapter was created in onCreate, which runs before onActivityCreated, so it exists
        // here.
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 5 is the request code startWizard uses; the result code is ignored, so any return from
        // the wizard unlocks it.
        if (requestCode == 5) {
            releaseLockedWizard();
        }
    }

    /**
     * Opens the wizard at most once per key: the key is written false before the launch, and a
     * missing key reads as true. Example: the first scan of uuid X opens the wizard and stores
     * X=false, and later scans of X do nothing. The same uuid key in the default preferences is
     * also read and cleared by the unpaired branch of onScan, so either branch clearing it affects
     * the other.
     */
    private synchronized void startWizard(Intent intent, SharedPreferences preferences, String key) {
        if (!isWizardLocked()) {
            if (preferences.getBoolean(key, true)) {
                lockWizard();
                preferences.edit().putBoolean(key, false).apply();
                startActivityForResult(intent, 5);
            }
        }
    }

    public boolean isWizardLocked() {
        return mLockWizard;
    }

    public void lockWizard() {
        mLockWizard = true;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The posted check runs on the looper of the attaching thread after onAttach returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                BluetoothAdapter bAdapter = BluetoothManagerCompat.getAdapter(getActivity());
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                boolean locationAllowedAndEnable = false;
                // Before Android M location permission is granted at install time, so only later
                // versions ask at runtime.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    locationAllowedAndEnable = true;
                } else {
                    locationAllowedAndEnable = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                }

                // The OTA prompt needs location permission, at least one of the GPS or network
                // providers enabled, and an enabled Bluetooth adapter; if any is missing nothing
                // happens.
                if (!locationAllowedAndEnable || !(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                        || bAdapter == null || !bAdapter.isEnabled()) {
                    return;
                }

                SharedPreferences otaPreferences = context.getSharedPreferences("OTA_PREF", Context.MODE_PRIVATE);
                for (Device device : mDevices) {
                    // A uuid with an entry in the OTA_PREF file marks a pending update; only the
                    // first such device in mDevices gets a dialog.
                    if (otaPreferences.contains(device.uuid)) {
                        new PebbleOTADialog(DevicesFragment.this.getActivity(), device.uuid).init();
                        return;
                    }
                }
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A connect or disconnect redraws the whole list, and that notifyDataSetChanged also
        // reaches mObserver, so the global button is recomputed as well.
        mControlHelper = new DeviceControlHelper(new SimpleDeviceListener() {

            @Override
            public void onConnected(DeviceController controller) {
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onDisconnected(DeviceController controller, int... statuses) {
                mAdapter.notifyDataSetChanged();
            }

        });
        // The adapter receives this fragment so it can call back into the item click handlers.
        mAdapter = new DevicesFragmentAdapter(getActivity(), this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_devices, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the add item is handled; returning false leaves other items to the activity.
        int i = item.getItemId();
        if (i == R.id.add) {
            startActivity(new Intent(getActivity(), DeviceScannerActivity.class));
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        // LocalBroadcastManager.getInstance returns one instance per application, so unregistering
        // through the fragment's context reaches the receiver registered with the application
        // context in onResume.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiverLocal);
        super.onPause();
        // Drops the pending checkBrokenDevice as well as anything else posted to this handler.
        mHandler.removeCallbacksAndMessages(null);
        mControlHelper.disconnect();
        mAdapter.unregisterAdapterDataObserver(mObserver);
        getActivity().unregisterReceiver(mReceiver);

        mSnackbarManager.reset();

        // Cancelling the timer stops its thread; the task is cancelled too, and both are set to
        // null so requery builds new ones.
        if (l4hConnexionCheckTaskTimer != null) {
            l4hConnexionCheckTaskTimer.cancel();
            l4hConnexionCheckTaskTimer = null;
        }

        if (l4hConnexionChecktask != null) {
            l4hConnexionChecktask.cancel();
            l4hConnexionChecktask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Coming back from the control screen allows the next item click.
        itemClickLocked = false;

        LocalBroadcastManager.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).registerReceiver(mReceiverLocal, new IntentFilter(SmartControlApplication.class.getName()));
        mAdapter.registerAdapterDataObserver(mObserver);
        // requery posts its work, so the list is rebuilt after onResume has returned.
        requery();// reload the device list

        IntentFilter filter = new IntentFilter("com.melmelio.smart.control.action.DATA_CHANGED");
        getActivity().registerReceiver(mReceiver, filter);

        mSnackbarManager.show();

        //Handle the Gateware lights already converted by the scanner
        checkOnGatewareLightAdded();

        DeviceManager.getInstance().setWifiDeviceSetupRunning(false);
        // The ten-second delay gives onScan time to fill mBrokenDevices before it is checked.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkBrokenDevice();
            }
        }, 10000);
    }

    @Override
    public void onScan(DeviceScanner scanner, final Device device) {
        super.onScan(scanner, device);
        boolean contains = mDevices.contains(device);
        if (!contains && isResumed()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences preferenceMesh =
                    getActivity().getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE);
            String curMeshNetWorkName = preferenceMesh.getString("mesh_name", "");
            if (preferences.getBoolean("pref_setup_wizard", true)
                    && !com.melmelio.core.util.DeviceUtils.isGatewareDevice(device)) {
                Intent intent = new Intent(getActivity(), DeviceWizardActivity.class);
                intent.putExtra("device", device);
                intent.putExtra("welcome", true);
                if (com.melmelio.core.util.DeviceUtils.isMeshDevice(device)) {
                    // A mesh device whose name is not a known mesh network and starts with one of
                    // three prefixes gets a controller model name for the wizard: "R-" gives
                    // "RCUm", "S-" gives "SCH-D" and "P-" gives "SMS-M".
                    if (!MeshUtils.isKnownMeshNetwork(getContext(), device.friendlyName) &&
                            device.friendlyName != null &&
                            (device.friendlyName.startsWith("R-") || device.friendlyName.startsWith("S-") || device.friendlyName.startsWith("P-"))) {
                        String modelName = null;
                        if(device.friendlyName.startsWith("R-")){
                            modelName = "RCUm";
                        } else if(device.friendlyName.startsWith("S-")){
                            modelName = "SCH-D";
                        } else if(device.friendlyName.startsWith("P-")){
                            modelName = "SMS-M";
                        }
                        intent.putExtra(DeviceWizardActivity.EXTRA_CONTROLLER_MODEL_NAME, modelName);
                        startWizard(intent, preferences, device.uuid);

                    } else {
                        startWizard(intent, preferences, device.uuid);
                    }

                } else if (!com.melmelio.core.util.DeviceUtils.isMeshDevice(device)) {
                    startWizard(intent, preferences, device.uuid);
                }
            } else if (preferences.getBoolean("pref_setup_wizard", true)
                    && !com.melmelio.core.util.DeviceUtils.isLegacyBridgeDevice(device) && !device.isWifiDevice()) {
                // A mesh controller carries its gateware controller; any other controller is used
                // as the gateware interface directly.
                DeviceController deviceController = DeviceManager.getInstance().getController(device, false);
                GatewareControllerInterface gatewareController = null;
                if (deviceController instanceof MeshController) {
                    gatewareController = ((MeshController) deviceController).getGatewareController();
                } else {
                    // A null controller stays null through the cast, leaving bridge null, so the
                    // wizard still opens.
                    gatewareController = (GatewareControllerInterface) deviceController;
                }
                Device bridge = null;
                if (gatewareController != null) {
                    bridge = gatewareController.getMasterBridgeDevice();
                }
                // When the device has a master bridge, the wizard waits until that bridge is in
                // the database.
                if (bridge == null || DevicesDbHelper.isDeviceExist(mHelper, bridge)) {
                    Intent intent = new Intent(getActivity(), DeviceWizardActivity.class);
                    intent.putExtra("device", device);
                    intent.putExtra("welcome", true);
                    startWizard(intent, preferences, device.uuid);
                }
            } else if (com.melmelio.core.util.DeviceUtils.isMeshDevice(device) && !TextUtils.isEmpty(curMeshNetWorkName)) {
                // The name is compared below, so a device without one is logged and skipped.
                if (device.friendlyName == null) {
                    Log.e(DevicesFragment.class.getSimpleName(),
                            "device friendly name is null :" + device.toString());
                    return;
                }
                if (device.friendlyName.equals(curMeshNetWorkName) && !mBrokenDevices.contains(device)) {
                    mBrokenDevices.add(device);
                }
            }
        } else if (contains) {
            if (!com.melmelio.core.util.DeviceUtils.isMeshDevice(device)
                    || !Device.isMeshDeviceUnpaired(device.friendlyName)) {
                return;
            }
            // A known device that reports itself unpaired is flagged as broken once.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Defaults to true, so the first unpaired sighting of each uuid is recorded and later
            // ones are not.
            boolean showPopupReset = preferences.getBoolean(device.uuid, true);
            if (showPopupReset) {
                preferences.edit().putBoolean(device.uuid, false).apply();
                if (!mBrokenDevices.contains(device)) {
                    mBrokenDevices.add(device);
                }
            }

        }
    }

    @Override
    public void onScanStarted(DeviceScanner scanner) {
        // Posting lets the refresh indicator switch on after the layout has been laid out.
        mRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mRefreshLayout.setRefreshing(true);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        mDevices.clear();
        mDevices = DevicesDbHelper.getDevices(mHelper, true);
        // The bridge flags are reset before the loop, so they reflect only the devices loaded now;
        // requery reads the owned flag later.
        DeviceManager.getInstance().setBridgeWifiBLEOwned(false);
        DeviceManager.getInstance().clearBridgeWifiDIO1Set();
        if (mStarted) {
            boolean needInternet = false;
            boolean needBluetooth = false;
            boolean needLocation = false;

            for (Device device : mDevices) {
                if (device.isBluefiDevice()) {
                    // Once any Bluefi device needs internet the flag stays true; later devices
                    // cannot clear it.
                    needInternet = !needInternet ? device.getDeviceDescriptor().doNeedInternetAccess : needInternet;
                    if (device.getDeviceDescriptor().isBluefiBridge()) {
                        DeviceManager.getInstance().setBridgeWifiBLEOwned(true);
                    }
                    needBluetooth = true;
                } else if (com.melmelio.core.util.DeviceUtils.isSwitch(device)) {
                    //Switch devices need no check
                } else if (device.getConnectionType().equals(EConnectionType.WIFI)) {
                    needInternet = true;
                } else if (!device.getConnectionType().equals(EConnectionType.BLE)) {
                    if (device.getConnectionType().equals(EConnectionType.B)) {
                        needLocation = true;
                    }
                } else {
                    needBluetooth = true;
                }

            }
            //Without any light, check both location and Bluetooth
            if (mDevices.isEmpty() || !com.melmelio.core.util.DeviceUtils.containsLight(mDevices)) {
                needLocation = true;
                needBluetooth = true;
            }

            mSnackbarManager.setDoAlertIfNoBle(true);
            mSnackbarManager.initPermissionAndServiceLocation();
            // The Bluetooth adapter check is requested when either Bluetooth or location is
            // needed.
            mSnackbarManager.initBluetoothAdapter(needBluetooth || needLocation);
            mSnackbarManager.checkInternetAccess(needInternet);
        }
    }

    @Override
    public void onClick(View v) {
        int value = mFab.getDrawable().getLevel() == 1 ? 0 : 1;
        List<Device> list = new ArrayList<>();
        BluefiDevice deviceMesh = null;
        boolean deviceNoMeshInControlSent = false;

        for (Object object : mAdapter.getItems()) {
            if (object instanceof DeviceItem) {
                DeviceItem item = (DeviceItem) object;
                if (item.device.isValid()) {
                    mPreferences.edit().putInt(item.device.uuid, value).apply();
                    if (item.device.isBluefiDevice() && DeviceManager.getInstance().isMeshEnabled() && com.melmelio.core.util.DeviceUtils.isMeshDevice(item.device)) {
                        deviceMesh = (BluefiDevice) item.device;
                        list.add(item.device);
                        deviceNoMeshInControlSent = true;
                    } else if (com.melmelio.core.util.DeviceUtils.isMeshDevice(item.device) && deviceNoMeshInControlSent && DeviceManager.getInstance().isMeshEnabled()) {
                        //A mesh device is already in the list, the mesh write reaches this one too
                    } else if (com.melmelio.core.util.DeviceUtils.isMeshDevice(item.device)) {
                        list.add(item.device);
                        deviceNoMeshInControlSent = true;
                    } else if (!com.melmelio.core.util.DeviceUtils.isMeshDevice(item.device)) {
                        list.add(item.device);
                    }
                }
            }
        }
        if (deviceMesh != null) {
            // One write through deviceMesh with mesh id -1 covers the mesh devices; only non-mesh
            // devices in the list also get their own direct write.
            mControlHelper.writeWithMeshId(deviceMesh, (short) -1, "power_state", value);
            for (Device deviceDest : list) {
                if (!com.melmelio.core.util.DeviceUtils.isMeshDevice(deviceDest)) {
                    mControlHelper.write(deviceDest, "power_state", value);
                }
            }
        } else {
            for (Device deviceDest : list) {
                // Without a Bluefi mesh device, each listed device, mesh or not, gets a mesh id -1
                // write when mesh is enabled and a plain write otherwise.
                if (DeviceManager.getInstance().isMeshEnabled()) {
                    mControlHelper.writeWithMeshId(deviceDest, (short) -1, "power_state", value);
                } else {
                    mControlHelper.write(deviceDest, "power_state", value);
                }
            }
        }

        // The redraw also reaches mObserver, so refresh reads the values just stored; after
        // turning everything off, no valid device has 1 and the level drops to 0.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the adapter on a posted runnable from the "devices" table, sorted
     * case-insensitively by room and then by display name. Switches, legacy bridges and sensors
     * are skipped. Because rows arrive grouped by room, each room string is added once, just
     * before its first device; a Bluefi row also starts the L4H provision check at the end.
     */
    private void requery() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mAdapter.clear();
                String[] projection = {
                        "uuid", "friendlyName", "modelName", "displayName", "room", "image", "macAddress", "address", "hardwareVersion", "version"
                };
                Cursor c = mHelper.query("devices", projection, null, null, "room COLLATE NOCASE ASC, displayName COLLATE NOCASE ASC");
                while (c.moveToNext()) {
                    String modelName = c.getString(c.getColumnIndex("modelName"));
                    DeviceDescriptor descriptor = DeviceDescriptor.getDeviceDescriptor(modelName);

                    Device d = null;

                    if (descriptor != null && descriptor.isBluefiDevice) {
                        d = new BluefiDevice(c.getString(c.getColumnIndex("uuid")), c.getString(c.getColumnIndex("friendlyName")),
                                modelName);
                        checkL4HProvision = true;
                    } else {
                        d = new Device(c.getString(c.getColumnIndex("uuid")), c.getString(c.getColumnIndex("friendlyName")),
                                modelName);
                    }

                    String hardwareVersion = c.getString(c.getColumnIndex("hardwareVersion"));
                    if (!TextUtils.isEmpty(hardwareVersion)) {
                        d.hardwareVersion = hardwareVersion;
                    }
                    if (com.melmelio.core.util.DeviceUtils.isSwitch(d) || com.melmelio.core.util.DeviceUtils.isLegacyBridgeDevice(d)
                            || d.isSensor()) {
                        // Skipped rows never reach the header step, so a room holding only skipped
                        // devices gets no header.
                        continue;
                    }
                    DeviceItem item = new DeviceItem(d);
                    item.displayName = c.getString(c.getColumnIndex("displayName"));
                    item.room = c.getString(c.getColumnIndex("room"));
                    item.image = c.getString(c.getColumnIndex("image"));
                    String version = c.getString(c.getColumnIndex("version"));
                    //With a WiFi BLE bridge, disco mode of mesh devices depends on their version
                    if (DeviceManager.getInstance().isBridgeWifiBLEOwned() && com.melmelio.core.util.DeviceUtils.isMeshDevice(d)) {
                        // Disco-mode compatibility depends on the firmware version only when
                        // onStart found a WiFi BLE bridge; in every other case it is allowed.
                        item.isDiscoModeCompatible = DeviceUtils.isDiscoModeCompatible(version);
                    } else {
                        item.isDiscoModeCompatible = true;
                    }
                    String mac_address = c.getString(c.getColumnIndex("macAddress"));
                    if(mac_address != null) {
                        // The MAC address is stored in upper case; a row without one leaves
                        // hardwareAddress unset.
                        item.device.hardwareAddress = mac_address.toUpperCase();
                    }
                    if (!mAdapter.contains(item.room)) {
                        mAdapter.add(item.room);
                    }
                    mAdapter.add(item);

                    if (com.melmelio.core.util.DeviceUtils.isMeshDevice(d)) {
                        // The mesh id comes from the stored uuid, the MAC address as read from the
                        // row, and the address column.
                        d.meshId = MeshUtils.getMeshId(getContext(), c.getString(c.getColumnIndex("uuid")), c.getString(c.getColumnIndex("macAddress")), c.getString(c.getColumnIndex("address")));
                    }
                }
                c.close();
                // Header strings count as items, so any device row makes the list visible.
                if (mAdapter.getItemCount() == 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.VISIBLE);
                } else {
                    mEmptyView.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }

                // Runs after the rows are loaded so each new item takes the live scanned copy of
                // its device.
                refreshWithDeviceManager();

                if (checkL4HProvision) {
                    //Launch a scan to check if we have local L4H
                    DeviceScanner.getInstance().getGatewareScanner().setCloudNeeded(true);
                    // Runs only while the gateware scanner has not yet checked provisioning; an
                    // existing timer is reused, and the task is scheduled with no delay right
                    // after the gateware scan starts.
                    if (!DeviceScanner.getInstance().getGatewareScanner().hasCheckedL4HProvision()) {
                        if (l4hConnexionCheckTaskTimer == null) {
                            l4hConnexionCheckTaskTimer = new Timer();
                        }
                        l4hConnexionChecktask = new L4HConnectionChecker(getResources().getString(R.string.cloud_account_type), l4hConnexionCheckTaskTimer);
                        DeviceScanner.getInstance().startGatewareScan();
                        l4hConnexionCheckTaskTimer.schedule(l4hConnexionChecktask, 0);
                    }
                }
            }
        });
    }

    /**
     * A Bluefi mesh device counts as not controllable when its controller has no mesh device
     * controller. The out-of-range toast appears only if the device is neither controllable nor
     * visible through the cloud. Otherwise the control screen opens once, and itemClickLocked
     * blocks more taps until onResume.
     */
    public void onItemClick(DeviceItem item) {
        boolean isItemControllable = item.device.isControllable();

        // For a Bluefi mesh device, the item is controllable only if its mesh device controller exists
        if (item.device.isBluefiDevice()) {
            BluefiController controller = (BluefiController) item.device.getController();
            if (controller != null && item.device.getDeviceDescriptor().isMeshDevice
                    && controller.getMeshDeviceController() == null) {
                isItemControllable = false;
            }
        }

        // Cloud visibility alone is enough to open the control screen for a device that is out of
        // range locally.
        if (!isItemControllable && !item.device.isCloudVisible()) {
            Toast.makeText(getActivity(), R.string.popup_out_of_range, Toast.LENGTH_SHORT).show();
        } else {
            if (!itemClickLocked) {
                itemClickLocked = true;
                Intent intent = new Intent(getActivity(), DeviceControlActivity.class);
                intent.putExtra("item", item);
                intent.putExtra("hide_disco_mode", !item.isDiscoModeCompatible);
                startActivity(intent);
            }
        }
    }

    /**
     * A group opens when at least one of its devices is valid; the group id is passed as the mesh
     * address. itemClickLocked does not apply to groups.
     */
    public void onItemClick(GroupItem item) {
        boolean itemControllable = false;

        for (DeviceItem subItem : item.deviceItems) {
            if (subItem.device.isValid()) {
                itemControllable = true;
                break;
            }
        }

        boolean hideDiscoMode = !item.isDiscoModeCompatible;
        if (itemControllable) {
            Intent intent = new Intent(getActivity(), DeviceControlActivity.class);
            intent.putExtra("item", item);
            intent.putExtra("mesh_address", item.groupId);
            intent.putExtra("hide_disco_mode", hideDiscoMode);
            startActivity(intent);
        } else {
            Toast toast = Toast.makeText(getActivity(), R.string.popup_out_of_range, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Returning true consumes the long click so it does not also count as a click.
     */
    public boolean onItemLongClick(DeviceItem item) {
        Intent intent = new Intent(getActivity(), DeviceSettingsActivity.class);
        intent.putExtra("device", item.device);
        startActivity(intent);
        return true;
    }

    /**
     * Redraws the given card, then walks back to the nearest item that is not a DeviceItem, which
     * is its room header, redraws it and calls refresh, because notifyItemChanged does not reach
     * mObserver. Example: [Kitchen header 0, lamp 1, plug 2]; updating 2 passes over 1 and redraws
     * 0.
     */
    public void updateOnlyTheItemGiven(int position) {
        mAdapter.notifyItemChanged(position);
        for (int i = position - 1; i >= 0; i--) {
            if (!(mAdapter.getItem(i) instanceof DeviceItem)) {
                mAdapter.notifyItemChanged(i);
                refresh();
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Intentionally ignored
    }

}
