package com.melmelio.core.snackbar;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.melmelio.core.Constants;
import com.melmelio.core.R;
import com.melmelio.core.application.AwoxActivity;
import com.melmelio.core.impl.WifiESPDeviceFinder;
import com.melmelio.core.util.InternetUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Snackbars of one activity telling the user what the app is missing: internet access, Bluetooth,
 * the location permission and the location service, plus the rate-the-app prompt and the Wi-Fi
 * device search. Screens give the parent view with setParent, arm the checks they need, call show()
 * when resumed and reset() when paused. The armed checks survive reset(), and show() runs them
 * again. Pending snackbars are kept in mSnackbars and the first one is shown.
 */
public class SnackbarManager implements WifiEventListener, LocationServiceListener {
    public static final int REQUEST_LOCATION_PERMISSION = 102;

    public Activity mActivity;
    public View mParent;

    public Collection<Snackbar> mSnackbars = new ArrayList<>();
    public Snackbar mSnackbarInternet;
    public Snackbar mSnackbarBluetooth;
    public Snackbar mSnackbarPermission;
    public Snackbar mSnackbarLocation;
    public Snackbar mSnackbarRate;
    public Snackbar mSnackbarWifiDiscovery;

    public boolean mCheckInternet = false;
    public boolean mCheckBluetooth = false;
    public boolean mCheckLocation = false;
    public boolean mDoAlertIfNoBle = false;
    public boolean mPermissionRequested = false;

    public BroadcastReceiver mLocationReceiver;
    public WifiESPDeviceFinder mWifiESPDeviceFinder;
    public WifiScanTask mWifiScanTask;
    public ArrayList<BroadcastReceiver> mRegisteredReceivers = new ArrayList<>();

    public BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBluetooth();
            showFirst();
        }
    };

    public BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A device waiting for its setup opens its own access point; it is offered only while
            // the phone is on Wi-Fi, since the setup needs the home network.
            boolean found = false;
            if (InternetUtils.isWifiAvailable(context)) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                for (ScanResult result : wifiManager.getScanResults()) {
                    found = found || InternetUtils.isAwoxDeviceAccessPoint(result.SSID);
                }
            }
            if (!found) {
                remove(mSnackbarWifiDiscovery);
            } else if (!mSnackbars.contains(mSnackbarWifiDiscovery)) {
                mSnackbarWifiDiscovery = add(make(R.string.snackbar_wifi_device_found, Snackbar.LENGTH_INDEFINITE,
                        R.string.snackbar_action_add, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mWifiESPDeviceFinder.startWifiESPDiscoveryProcess();
                            }
                        }));
            }
            showFirst();
        }
    };

    public SnackbarManager(Activity activity) {
        mActivity = activity;
        setLocationReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onLocationServiceStateUpdated(isLocationServiceEnabled());
            }
        });
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void setParent(View parent) {
        mParent = parent;
    }

    /**
     * Runs the armed checks again (their receivers were dropped by reset) and shows the first
     * pending snackbar.
     */
    public void show() {
        if (mCheckInternet) {
            checkInternetAccess(true);
        }
        if (mCheckBluetooth) {
            initBluetoothAdapter(true);
        }
        if (mCheckLocation) {
            updateLocation(hasLocationPermission());
        }
        if (mWifiESPDeviceFinder != null) {
            initSnackbarWifiDiscovery(mWifiESPDeviceFinder);
        }
        showFirst();
    }

    /**
     * Hides and forgets every snackbar, drops the receivers and stops the Wi-Fi scans. The armed
     * checks are kept for the next show().
     */
    public void reset() {
        for (Snackbar snackbar : new ArrayList<>(mSnackbars)) {
            snackbar.dismiss();
        }
        mSnackbars.clear();
        for (BroadcastReceiver receiver : mRegisteredReceivers) {
            mActivity.unregisterReceiver(receiver);
        }
        mRegisteredReceivers.clear();
        if (mWifiScanTask != null) {
            mWifiScanTask.cancel();
            mWifiScanTask = null;
        }
    }

    /**
     * WifiBroadcastReceiver adds and removes the internet snackbar on each connectivity change; the
     * sticky connectivity broadcast gives it the current state as soon as it is registered.
     */
    public void checkInternetAccess(boolean checkInternet) {
        mCheckInternet = checkInternet;
        if (checkInternet) {
            WifiBroadcastReceiver.getInstance().setSnackbarManager(this);
            register(WifiBroadcastReceiver.getInstance(), ConnectivityManager.CONNECTIVITY_ACTION);
        } else {
            unregister(WifiBroadcastReceiver.getInstance());
            remove(mSnackbarInternet);
            showFirst();
        }
    }

    /**
     * The no internet snackbar: its action turns Wi-Fi on when it is off, and opens the Wi-Fi
     * settings otherwise. Null when no parent view is set.
     */
    public Snackbar getSnackbarWifiService(final WifiManager wifiManager) {
        if (!wifiManager.isWifiEnabled()) {
            return make(R.string.snackbar_no_internet, Snackbar.LENGTH_INDEFINITE, R.string.snackbar_action_activate,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            wifiManager.setWifiEnabled(true);
                        }
                    });
        }
        return make(R.string.snackbar_no_internet, Snackbar.LENGTH_INDEFINITE, R.string.snackbar_action_settings,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                });
    }

    public void setDoAlertIfNoBle(boolean doAlertIfNoBle) {
        mDoAlertIfNoBle = doAlertIfNoBle;
    }

    public void initBluetoothAdapter(boolean checkBluetooth) {
        mCheckBluetooth = checkBluetooth;
        if (checkBluetooth) {
            register(mBluetoothReceiver, BluetoothAdapter.ACTION_STATE_CHANGED);
        } else {
            unregister(mBluetoothReceiver);
        }
        updateBluetooth();
        showFirst();
    }

    /**
     * Bluetooth off gives a snackbar whose action asks the system to turn it on. A phone without
     * Bluetooth Low Energy gives one only when setDoAlertIfNoBle(true) was called.
     */
    public void updateBluetooth() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean noBle = adapter == null
                || !mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        if (!mCheckBluetooth || (noBle && !mDoAlertIfNoBle) || (!noBle && adapter.isEnabled())) {
            remove(mSnackbarBluetooth);
        } else if (!mSnackbars.contains(mSnackbarBluetooth)) {
            if (noBle) {
                mSnackbarBluetooth = add(make(R.string.snackbar_no_ble, Snackbar.LENGTH_INDEFINITE, 0, null));
            } else {
                mSnackbarBluetooth = add(make(R.string.snackbar_bluetooth_disabled, Snackbar.LENGTH_INDEFINITE,
                        R.string.snackbar_action_activate, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mActivity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                            }
                        }));
            }
        }
    }

    /**
     * Asks once for the location permission that Bluetooth scans need, then watches the location
     * service.
     */
    public void initPermissionAndServiceLocation() {
        mCheckLocation = true;
        if (!hasLocationPermission() && !mPermissionRequested) {
            mPermissionRequested = true;
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION_PERMISSION);
        }
        updateLocation(hasLocationPermission());
    }

    /**
     * The activity forwards every permission result; only the answer to our own request is used.
     */
    public void onRequestPermissionsResult(int[] grantResults) {
        if (mPermissionRequested) {
            mPermissionRequested = false;
            updateLocation(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * Result of the location settings screen (AwoxActivity.REQUEST_GPS). That screen always answers
     * RESULT_CANCELED, so the service state is read again instead of resultCode.
     */
    public void onActivityResult(int resultCode) {
        onLocationServiceStateUpdated(isLocationServiceEnabled());
    }

    public void updateLocation(boolean permissionGranted) {
        if (permissionGranted || mPermissionRequested) {
            remove(mSnackbarPermission);
        } else if (!mSnackbars.contains(mSnackbarPermission)) {
            mSnackbarPermission = add(make(R.string.snackbar_location_permission, Snackbar.LENGTH_INDEFINITE,
                    R.string.snackbar_action_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mActivity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", mActivity.getPackageName(), null)));
                        }
                    }));
        }
        if (permissionGranted) {
            register(mLocationReceiver, LocationManager.PROVIDERS_CHANGED_ACTION);
        }
        onLocationServiceStateUpdated(!permissionGranted || isLocationServiceEnabled());
    }

    @Override
    public void setLocationReceiver(BroadcastReceiver receiver) {
        mLocationReceiver = receiver;
    }

    @Override
    public void onLocationServiceStateUpdated(boolean stateUpdated) {
        if (stateUpdated || !mCheckLocation) {
            remove(mSnackbarLocation);
        } else if (!mSnackbars.contains(mSnackbarLocation)) {
            mSnackbarLocation = add(make(R.string.snackbar_location_disabled, Snackbar.LENGTH_INDEFINITE,
                    R.string.snackbar_action_activate, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mActivity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                    AwoxActivity.REQUEST_GPS);
                        }
                    }));
        }
        showFirst();
    }

    /**
     * The rate-the-app prompt; its action opens the app's store page.
     */
    public void checkRateApp(boolean checkRateApp) {
        if (!checkRateApp) {
            remove(mSnackbarRate);
        } else if (!mSnackbars.contains(mSnackbarRate)) {
            mSnackbarRate = add(make(R.string.snackbar_rate_app, Snackbar.LENGTH_LONG, R.string.snackbar_action_rate,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(Constants.GOOGLE_PLAY + mActivity.getPackageName())));
                        }
                    }));
        }
        showFirst();
    }

    /**
     * Scans for Wi-Fi every few seconds and offers the finder's discovery while a device access
     * point is in range and the phone is on Wi-Fi.
     */
    public void initSnackbarWifiDiscovery(WifiESPDeviceFinder wifiESPDeviceFinder) {
        mWifiESPDeviceFinder = wifiESPDeviceFinder;
        WifiBroadcastListener.getInstance().setListener(this);
        register(WifiBroadcastListener.getInstance(), ConnectivityManager.CONNECTIVITY_ACTION);
        register(mWifiScanReceiver, WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        if (mWifiScanTask == null) {
            // run() scans now and schedules the next scans itself.
            mWifiScanTask = new WifiScanTask((WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
            mWifiScanTask.run();
        }
    }

    @Override
    public void onWifiDisconnected() {
        remove(mSnackbarWifiDiscovery);
        showFirst();
    }

    @Override
    public void onConnectionToAwoxAccessPoint(String ssid) {
        // Not reported by WifiBroadcastListener.
    }

    @Override
    public void onConnectionToWifi(String ssid) {
        // Not reported by WifiBroadcastListener.
    }

    public boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isLocationServiceEnabled() {
        LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Null when no parent view is set. A snackbar dismissed by the user, its action or its timeout
     * leaves the queue and the next one is shown; one pushed aside by another stays queued.
     */
    public Snackbar make(int textId, int duration, int actionId, View.OnClickListener action) {
        if (mParent == null) {
            return null;
        }
        Snackbar snackbar = Snackbar.make(mParent, textId, duration);
        if (action != null) {
            snackbar.setAction(actionId, action);
        }
        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                if (event != DISMISS_EVENT_CONSECUTIVE) {
                    mSnackbars.remove(snackbar);
                    showFirst();
                }
            }
        });
        return snackbar;
    }

    public Snackbar add(Snackbar snackbar) {
        if (snackbar != null) {
            mSnackbars.add(snackbar);
        }
        return snackbar;
    }

    public void remove(Snackbar snackbar) {
        if (snackbar != null && mSnackbars.remove(snackbar)) {
            snackbar.dismiss();
        }
    }

    public void showFirst() {
        Iterator<Snackbar> iterator = mSnackbars.iterator();
        if (iterator.hasNext()) {
            Snackbar snackbar = iterator.next();
            if (!snackbar.isShownOrQueued()) {
                snackbar.show();
            }
        }
    }

    public void register(BroadcastReceiver receiver, String action) {
        if (!mRegisteredReceivers.contains(receiver)) {
            mActivity.registerReceiver(receiver, new IntentFilter(action));
            mRegisteredReceivers.add(receiver);
        }
    }

    public void unregister(BroadcastReceiver receiver) {
        if (mRegisteredReceivers.remove(receiver)) {
            mActivity.unregisterReceiver(receiver);
        }
    }
}
