/*
 * Starts and stops a GatewareManager and passes the devices it finds to the Scanner callbacks. The
 * constructor copies configuration and any certificate files. startScan then builds a bound
 * manager for five module kinds and registers this object as its device listener, so onDeviceAdded
 * forwards each device to onScan. mStarted and mProcessing gate the lifecycle: a start only begins
 * when neither flag is set, and a shutdown only begins when the scanner is started and idle.
 * stopScan delays shutdown by STOP_DELAY on mHandler, and a later startScan cancels that pending
 * shutdown.
 */
package com.melmelio.gateware;

import android.content.Context;
import android.os.Handler;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.device.GWDeviceListener;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.smart.control.common.model.GatewareListener;
import com.melmelio.smart.control.common.model.Scanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public abstract class GatewareScannerAbstract
        implements Scanner<IGWDevice>, GWDeviceListener, GatewareListener {

    public static final String TAG = GatewareScannerAbstract.class.getName();

    /**
     * Null until startScan and again after deinit; each accessor below checks for null before
     * using it.
     */
    public GatewareManager mGatewareManager;

    public Set<String> mProviders;

    public boolean mStarted = false;

    public boolean mProcessing = false;

    public Handler mHandler;

    /**
     * Filled in the constructor and passed to newInstanceBound in startScan.
     */
    public List<gwModuleConstants> moduleNeededNames;

    /**
     * Cleared by resetL4HConnexion and shutdownGateware; otherwise changed only through its
     * setter.
     */
    public boolean hasCheckedL4HProvision = false;
    public boolean isCloudNeeded = false;

    /**
     * In milliseconds, because Handler.postDelayed takes milliseconds.
     */
    public static final int STOP_DELAY = 5000;

    /**
     * new Handler() binds to the calling thread's Looper, so the delayed shutdown in stopScan runs
     * on that thread.
     */
    public GatewareScannerAbstract(Context context, Set<String> providers, int gatewareFileId) {
        copyResources(context, gatewareFileId);
        mHandler = new Handler();
        mProviders = providers;

        moduleNeededNames = new ArrayList<>();

        // Add modules you want
        moduleNeededNames.add(gwModuleConstants.Bridge);
        moduleNeededNames.add(gwModuleConstants.Discoverable);
        moduleNeededNames.add(gwModuleConstants.Actuator);
        moduleNeededNames.add(gwModuleConstants.Light);
        moduleNeededNames.add(gwModuleConstants.Sensor);
    }
    /**
     * The config path and gateware files are always copied. A certificate is copied only when the
     * app package has a raw resource with that name, because getIdentifier returns 0 when none is
     * found.
     */
    private void copyResources(Context context, int gatewareFileId){
        GatewareManager.copyResource(context, R.raw.configpath, GatewareManager.kConfigFileName_Path, false);
        GatewareManager.copyResource(context, gatewareFileId, GatewareManager.kConfigFileName_Gateware, false);
        int idRaw = context.getResources().getIdentifier("clientcert", "raw", context.getPackageName());
        if (idRaw != 0)
            GatewareManager.copyCertificateGateware(context, idRaw, GatewareManager.kConfigFileName_Client_Cert, true);
        idRaw = context.getResources().getIdentifier("clientkey", "raw", context.getPackageName());
        if (idRaw != 0)
            GatewareManager.copyCertificateGateware(context, idRaw, GatewareManager.kConfigFileName_Client_Key, true);
        idRaw = context.getResources().getIdentifier("ca", "raw", context.getPackageName());
        if (idRaw != 0)
            GatewareManager.copyCertificateGateware(context, idRaw, GatewareManager.kConfigFileName_Ca_Cert, true);
    }

    /**
     * A deferred shutdown still queued on mHandler finds the manager null afterwards and only logs
     * an error.
     */
    public void deinit() {
        /* Stop everything */
        if (mGatewareManager != null) {
            mGatewareManager.reset();
            mGatewareManager = null;
        }
        mStarted = false;
        mProcessing = false;
    }

    /**
     * With no manager, an empty HashMap is returned instead of null.
     */
    public Map<String, IGWDevice> getDevices() {
        Map<String, IGWDevice> stringIGWDeviceMap = new HashMap<>();
        if (mGatewareManager != null) {
            stringIGWDeviceMap = mGatewareManager.getDeviceList();
        }
        return stringIGWDeviceMap;
    }

    public GatewareManager getGatewareManager() {
        return mGatewareManager;
    }

    public String getL4HCloudEnvironment() {
        if (mGatewareManager != null) {
            return mGatewareManager.l4hCloudAccountType();
        }
        return "";
    }

    public String getL4HMQTTEnvironment() {
        if (mGatewareManager != null) {
            return mGatewareManager.l4hMQTTAccountType();
        }
        return "";
    }

    public boolean hasCheckedL4HProvision() {
        return hasCheckedL4HProvision;
    }

    public boolean isCloudNeeded() {
        return isCloudNeeded;
    }

    public boolean isL4HCloudConnected() {
        return mGatewareManager != null && mGatewareManager.isL4HCloudConnected();
    }

    public boolean isL4HConnected() {
        return mGatewareManager != null && mGatewareManager.isL4HConnected();
    }

    public boolean isStarted() {
        return mStarted;
    }

    @Override
    public void onDeviceAdded(IGWDevice device) {
        onScan(device);
    }

    /**
     * The flag is cleared even when the method returns early. Both calls are issued back to back
     * without waiting on each other, and their errors are only logged.
     */
    public void resetL4HConnexion() {
        hasCheckedL4HProvision = false;

        if (mGatewareManager == null) {
            com.melmelio.smart.control.common.Log.e(this,
                    "resetL4HConnexion() Cannot reset L4H because mGatewareManager is null");
            return;
        }

        if (!mGatewareManager.isStarted()) {
            com.melmelio.smart.control.common.Log.e(this,
                    "resetL4HConnexion() Cannot reset L4H because mGatewareManager is null is not started");
            return;
        }

        mGatewareManager.l4hMQTTUnprovision(new GWListener() {

            @Override
            public void onError(int i, String message) {
                com.melmelio.smart.control.common.Log.e(GatewareScannerAbstract.this,
                        "l4hMQTTUnprovision() onError : " + message);
            }

            @Override
            public void onSuccess(JSONObject data) {
            }
        });

        mGatewareManager.l4hCloudDisconnect(new GWListener() {

            @Override
            public void onError(int i, String message) {
                com.melmelio.smart.control.common.Log.e(GatewareScannerAbstract.this,
                        "l4hCloudDisconnect() onError : " + message);
            }

            @Override
            public void onSuccess(JSONObject data) {
            }
        });

    }

    public void setCloudNeeded(boolean cloudNeeded) {
        isCloudNeeded = cloudNeeded;
    }

    public void setHasCheckedL4HProvision(boolean hasCheckedL4HProvision) {
        this.hasCheckedL4HProvision = hasCheckedL4HProvision;
    }

    public void setL4HCloudDisconnected() {
        if (mGatewareManager != null) {
            mGatewareManager.setL4HCloudDisconnected();
        }
    }

    public void shutdownGateware() {

        getClass().getName();
        if (mGatewareManager == null) {
            com.melmelio.smart.control.common.Log.e(getClass().getName(), "shutdownGateware() mGatewareManager is null");
            return;
        }

        // A second call while a stop is in progress, or before a start has finished, does nothing.
        if (mStarted && !mProcessing) {
            mProcessing = true;
            onStopping();
            hasCheckedL4HProvision = false;

            // The listener is detached first, so devices reported during teardown no longer reach
            // onScan.
            mGatewareManager.setGWDeviceListener(null);

            mGatewareManager.stopFramework(new GWListener() {

                @Override
                public void onError(int i, String s) {
                    com.melmelio.smart.control.common.Log.e(TAG, "stopFramework onError; i:" + i + "" + s
                            + "; gatewareManager:" + mGatewareManager);

                    // Clearing the flag on failure lets a later shutdown or start try again.
                    mProcessing = false;
                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    onStopped();
                }
            });
        }
    }

    @Override
    public boolean startScan() {
        // Passing null removes every pending post, including a shutdown queued by stopScan, so
        // restarting within STOP_DELAY keeps the running manager.
        mHandler.removeCallbacksAndMessages(null);

        // True is returned even when a start is already running or done.
        if (!mStarted && !mProcessing) {
            mProcessing = true;
            mGatewareManager = (GatewareManager)GatewareManager
                    .newInstanceBound(moduleNeededNames, mProviders, new GWListener() {

                        @Override
                        public void onError(int i, String s) {
                            com.melmelio.smart.control.common.Log.e(TAG, "startScan onError; i:" + i + "" + s
                                    + "; gatewareManager:" + mGatewareManager);

                            mProcessing = false;
                        }

                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            // mStarted becomes true only once the manager reports success, not
                            // when it is created.
                            mStarted = true;
                            mProcessing = false;
                            onStarted();
                        }
                    });

            // Set right after creation, so devices reported once the manager is running reach
            // onDeviceAdded.
            mGatewareManager.setGWDeviceListener(this);
        }
        return true;

    }

    @Override
    public boolean stopScan() {
        // Before a start has succeeded nothing is queued. Otherwise shutdownGateware runs 5000 ms
        // later unless startScan cancels it first.
        if (mStarted) {
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    shutdownGateware();
                }
            }, STOP_DELAY);
        }
        return true;
    }

    public void unlinkBridges() {
        /* Do nothing */
    }
}
