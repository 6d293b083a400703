package com.melmelio.core;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.melmelio.core.bluetooth.BluetoothGattManager;
import com.melmelio.core.bluetooth.BluetoothScanner;
import com.melmelio.core.model.Device;
import com.melmelio.gateware.GatewareScannerAbstract;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.common.model.Scanner;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Scans available devices in order to display them for the application to select and connect.
 */
public class DeviceScanner implements Scanner<Device> {
    /** Reference of this singleton */
    public static DeviceScanner sInstance;

    /** @return the singleton instance, created on first call */
    public static synchronized DeviceScanner getInstance() {
        // Synchronized so only one instance is built. DeviceManager is initialised first because
        // GatewareScanner callbacks use it.
        if (sInstance == null) {
            DeviceManager.getInstance().init();
            sInstance = new DeviceScanner();
        }

        return sInstance;
    }

    /** The gateware scanner, instantiated once, re-used for gateware scanning */
    public GatewareScannerAbstract mGatewareScanner;
    /** The available scanners: index=> type / value=> scanner */
    public Map<String, Scanner> mScanners;
    /** Scanners that are currently working (may be several in the future) */
    public HashSet<String> mCurrentScanners = new HashSet<String>();

    /**
     * @param device peripheral retrieved after gateware scanning
     * @return the ID of current IGWdevice (replace the provider in the case of it is included in the ID)
     */
    public static String getRefactorUuid(IGWDevice device) {
        // getID() must not be null.
        String uuid = device.getID();
        // replace removes every occurrence, not just the prefix. For example, provider "p" with ID
        // "p_1p_2" gives "12".
        if (uuid.startsWith(device.getProvider() + "_")) {
            // remove the prefix that could be included
            uuid = uuid.replace(device.getProvider() + "_", "");
        }

        return uuid;
    }
    /** Registered scan listeners */
    public ArrayList<OnScanListener> mListeners;
    /** Handler used to dispatch events */
    public final Handler mHandler = new Handler();


    /** Main constructor */
    public DeviceScanner() {
        // Field initializers run before this body, so mHandler is already bound to the
        // constructing thread's Looper. The first getInstance() call must come from a thread that
        // has one.
        final Context context = SingletonApplication.INSTANCE.getApplicationContext();
        mListeners = new ArrayList<OnScanListener>();
        mScanners = new HashMap<String, Scanner>();
        /* BLE Scanner - always available */
        mScanners.put("BLE_SCANNER",
                new BluetoothScanner(context) {
                    @Override
                    public void onScan(final Device device) {
                        DeviceScanner.this.onScan(device);
                    }
                });

        // Always true in a new instance, so a gateware scanner is always created and registered.
        if (mGatewareScanner == null) {
            mGatewareScanner = new GatewareScanner(context, null, this);
            mScanners.put("GATEWARE_SCANNER", mGatewareScanner);
        }
    }

    /**
     * get the {@link IGWDevice} from {@link #mGatewareScanner} matching a key
     *
     * @return the device whose ID without provider prefix equals the key, or null
     */
    public IGWDevice getGatewareDevicesByKey(String KeyUuid) {
        // Unlike getRefactorUuid, this strips "provider_" anywhere in the ID without a startsWith
        // check. It returns the first match in map iteration order.
        for (IGWDevice device : mGatewareScanner.getDevices().values()) {
            String refactorUuid = device.getID();
            refactorUuid = refactorUuid.replace(device.getProvider() + "_", "");

            if (refactorUuid.equals(KeyUuid)) {
                return device;
            }
        }
        return null;
    }

    /**
     * convert Gateware IG Devices to Core Device
     *
     * @return a list of GatewareDevices
     */
    public List<Device> getGatewareDevicesConverted() {
        List<Device> res = new ArrayList<Device>();

        if (mGatewareScanner != null) {
            for (IGWDevice gw : mGatewareScanner.getDevices().values()) {
                // Devices that convert to null are skipped.
                Device device = Device.getGatewareDevice(gw);

                if (device != null) {
                    res.add(device);
                }
            }
        }

        return res;
    }

    /**
     * @return the reference to the gateware scanner
     */
    public GatewareScannerAbstract getGatewareScanner() {
        return mGatewareScanner;
    }

    /**
     * @return the home mesh network name from the BLE scanner
     */
    public String getHomeMeshNetworkName() {
        // Relies on the constructor always registering "BLE_SCANNER".
        return ((BluetoothScanner) mScanners.get("BLE_SCANNER")).getHomeMeshNetworkName();
    }

    /**
     * @return true if the bluetooth adapter supports bluetooth LE and is on, false otherwise
     */
    public boolean isBluetoothOn() {
        Scanner scanner = mScanners.get("BLE_SCANNER");
        if (scanner != null) {
            return ((BluetoothScanner) scanner).isBluetoothOn();
        } else {
            return false;
        }
    }

    /**
     * @return True if at least BLE_SCANNER is running, false otherwise
     */
    public boolean isCurrentBLEScanner() {
        if (!mCurrentScanners.isEmpty() && mCurrentScanners.contains("BLE_SCANNER")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * <p/>
     * Compares App Environment to 2 following point:<br/>
     * - L4H Currently Cloud Environment used in App Part <br/>
     * - MQTT Environment <br/>
     * An empty environment is considered compatible.
     *
     * @param gatewareEnvironment the app environment
     * @return true if both environments are compatible
     */
    public boolean isGatewareEnvironmentCompatible(String gatewareEnvironment) {
        // An empty configured environment means no constraint. Both the cloud and MQTT
        // environments must be empty or equal to the argument. For example, cloud "" with MQTT "x"
        // is compatible only with "x". Both getters must return non-null values.
        boolean isCompliant;
        // L4H cloud part :
        if (mGatewareScanner.getL4HCloudEnvironment().equals("")
                || mGatewareScanner.getL4HCloudEnvironment().equals(gatewareEnvironment)) {
            // MQTT part :
            if (mGatewareScanner.getL4HMQTTEnvironment().equals("")
                    || mGatewareScanner.getL4HMQTTEnvironment().equals(gatewareEnvironment)) {
                isCompliant = true;
            } else {
                Log.e(DeviceScanner.class.getName(), "isGatewareEnvironmentCompatible() ? NO : MQTTEnv = "
                        + mGatewareScanner.getL4HMQTTEnvironment() + " app env = " + gatewareEnvironment);
                isCompliant = false;
            }

        } else {
            Log.e(DeviceScanner.class.getName(), "isGatewareEnvironmentCompatible() ? NO : L4HCloudEnv = "
                    + mGatewareScanner.getL4HCloudEnvironment() + " app env = " + gatewareEnvironment);
            isCompliant = false;
        }

        return isCompliant;
    }

    public void registerOnScanListener(OnScanListener listener) {
        // Do not call from inside an OnScanListener callback: mListeners is a plain ArrayList
        // iterated during dispatch, and changing it there throws ConcurrentModificationException.
        if (!mListeners.contains(listener)) {
            this.mListeners.add(listener);
        }
    }

    /**
     * Restart BLE scan with delay of 1 sec.
     *
     */
    public void restartBLEScan() {
        // The new Handler binds to the calling thread's Looper, so the caller needs one. The scan
        // starts 1000 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                DeviceScanner.this.startBLEScan();
            }
        }, 1000);
    }

    /**
     * <b>Resume</b> bluetooth scan <br/>
     * {@link #mCurrentScanners} not modified here
     */
    public synchronized void restoreBLEScanAfterConnect() {
        // mCurrentScanners is not touched here, so isCurrentBLEScanner keeps the state left by the
        // last start or stop.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mScanners.get("BLE_SCANNER").startScan();
            }
        });
    }

    /**
     * Start bluetooth scan
     */
    public synchronized void startBLEScan() {
        Scanner scanner = mScanners.get("BLE_SCANNER");
        if (scanner != null) {
            // set the current Scanner by name :
            mCurrentScanners.add("BLE_SCANNER");
            scanner.startScan();
            // dispatch results on main thread
            this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnScanListener listener : mListeners) {
                        listener.onScanStarted(DeviceScanner.this);
                    }
                }
            });
        }
    }

    /**
     * start GATEWARE scan
     */
    public synchronized void startGatewareScan() {
        Scanner scanner = mScanners.get("GATEWARE_SCANNER");
        if (scanner != null) {
            mCurrentScanners.add("GATEWARE_SCANNER");
            // No onScanStarted is sent for the gateware scanner.
            scanner.startScan();
        }
    }

    /**
     * Not used: scanning is started through the specific scanners.
     * {@inheritDoc}
     *
     * @see com.melmelio.smart.control.common.model.Scanner#startScan()
     */
    @Override
    public boolean startScan() {
        // Always false and starts nothing.
        return false;
    }

    /**
     * start all vendor specific scanners
     */
    public synchronized void startScanAll() {
        // Start all Scanners: GATEWARE + BLE scanner
        mCurrentScanners.add("GATEWARE_SCANNER");
        // Both names are marked current because the constructor always registers both scanners. No
        // onScanStarted is sent here.
        mCurrentScanners.add("BLE_SCANNER");

        for (Scanner scanner : mScanners.values()) {
            scanner.startScan();
        }
    }

    /**
     * stop bluetooth scan
     */
    public synchronized void stopBLEScan() {
        Scanner scanner = mScanners.get("BLE_SCANNER");
        if (scanner != null) {
            mCurrentScanners.remove("BLE_SCANNER");
            scanner.stopScan();
        }
    }

    /**
     * stop bluetooth scan, then connect to the given device
     *
     * @param manager the gatt manager used to connect
     * @param device the device to connect to
     */
    public synchronized void stopBLEScanThenConnect(final BluetoothGattManager manager, final BluetoothDevice device) {
        final Scanner scanner = mScanners.get("BLE_SCANNER");
        if (scanner != null) {
            // Stop and connect share one posted runnable, so connect always follows stopScan on
            // mHandler's thread.
            this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The NullPointerException is caught so manager.connect still runs.
                        // mCurrentScanners is not updated here.
                        mScanners.get("BLE_SCANNER").stopScan();
                    } catch (NullPointerException e) {
                        Crashlytics.log(android.util.Log.ERROR, "SmartControlActivity.stopBLEScanThenConnect()", "Null pointer exception caught in stopScan()");
                        Crashlytics.logException(new NumberFormatException("ACME_CAUGHT_EXCEPTION_NPE_CAUGHT_IN_STOPSCAN"));
                        e.printStackTrace();
                    }
                    manager.connect(device);
                }
            });
        }
    }

    /**
     * stop GATEWARE scan
     */
    public synchronized void stopGatewareScan() {
        Scanner scanner = mScanners.get("GATEWARE_SCANNER");
        if (scanner != null) {
            mCurrentScanners.remove("GATEWARE_SCANNER");
            scanner.stopScan();
        }
    }

    /**
     * stop all vendor specific scanner
     */
    public synchronized void stopScanAll() {
        // Only this method sends onScanFinished; stopBLEScan and stopGatewareScan do not.
        for (Scanner scanner : mScanners.values()) {
            scanner.stopScan();
        }
        mCurrentScanners.clear();
        // dispatch results on main thread
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnScanListener listener : mListeners) {
                    listener.onScanFinished(DeviceScanner.this);
                }
            }
        });
    }

    @Override
    public boolean stopScan() {
        // Always false and stops nothing.
        return false;
    }

    /** Vendor specific scanning engine should call this method whenever a device is found */
    @Override
    public void onScan(final Device device) {
        // Posted so listeners run on mHandler's thread, even for results reported from other
        // threads.
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnScanListener listener : mListeners) {
                    listener.onScan(DeviceScanner.this, device);
                }
            }
        });
    }

    public void unlinkBridgeAndShutdown() {
        if (mGatewareScanner != null) {
            mGatewareScanner.unlinkBridges();
        }
    }

    public void unregisterOnScanListener(OnScanListener listener) {
        // Removes the first element equal to listener.
        if (mListeners.contains(listener)) {
            this.mListeners.remove(listener);
        }
    }

    /**
     * implements to be notified
     */
    public interface OnScanListener {
        /**
         * @param scanner the scanner that discovered the target device
         * @param device  a device has been found
         */
        void onScan(DeviceScanner scanner, Device device);

        /**
         * @param scanner the scanner that finished a scan
         */
        void onScanFinished(DeviceScanner scanner);

        /**
         * @param scanner the scanner that started a scan
         */
        void onScanStarted(DeviceScanner scanner);
    }
}
