/*
 * Base activity that names, on each resume, the device scanners it wants, so that lifecycle code
 * elsewhere can attach it to DeviceScanner as an OnScanListener and start or stop scanning.
 * Subclasses name their scanners through onRegisterScanner. The list is rebuilt in onResume and
 * emptied in onPause. A SnackbarManager created in onCreate receives GPS activity results and
 * permission results.
 */
package com.melmelio.core.application;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.melmelio.core.DeviceScanner;
import com.melmelio.core.model.Device;
import com.melmelio.core.snackbar.SnackbarManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AwoxActivity extends AppCompatActivity implements DeviceScanner.OnScanListener
{

    /**
     * Scanner keys a subclass can return from onRegisterScanner; LifecycleHandler starts a BLE
     * scan only when BLE_SCANNER is in the list.
     */
    public static final String BLE_SCANNER = "BLE_SCANNER";
    public static final String GATEWARE_SCANNER = "GATEWARE_SCANNER";
    public boolean entryPointNeeded = false;
    public boolean isOTA = false;
    public boolean isDeviceWizard = false;

    public final static int REQUEST_GPS = 101;

    public SnackbarManager mSnackbarManager;

    /**
     * Filled in onResume and cleared in onPause, so it is non-empty only while the activity is
     * resumed and named at least one scanner.
     */
    public ArrayList<String> mRegisteredScanners = new ArrayList<>();

    public List<String> getRegisteredScanners()
    {
        return mRegisteredScanners;
    }

    public boolean isDiscoModeOn()
    {
        return false;
    }

    /**
     * May return null or an empty array; registerScanner ignores both, and the activity then gets
     * no scan callbacks.
     */
    public abstract String[] onRegisterScanner();

    public void onScan(DeviceScanner scanController, Device device)
    {
    }

    public void onScanFinished(DeviceScanner scanController)
    {
    }

    public void onScanStarted(DeviceScanner scanController)
    {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_GPS)
        {
            // mSnackbarManager exists here because onCreate creates it before any result can
            // arrive.
            mSnackbarManager.onActivityResult(resultCode);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mSnackbarManager = new SnackbarManager(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mSnackbarManager.reset();
        // Cleared after super.onPause(), which dispatches the application's paused callbacks, so a
        // handler such as LifecycleHandler.onActivityPaused still sees the scanners and can
        // unregister this listener; clearing also keeps the next onResume from appending a second
        // copy.
        mRegisteredScanners.clear();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mSnackbarManager.onRequestPermissionsResult(grantResults);
    }

    @Override
    public void onResume()
    {
        // Registered before super.onResume(), which dispatches the application's resumed
        // callbacks, so LifecycleHandler.onActivityResumed already sees this activity's scanners
        // when it runs.
        registerScanner(onRegisterScanner());
        super.onResume();
    }

    public void registerScanner(String[] scanners)
    {
        if (scanners != null && scanners.length > 0)
        {
            mRegisteredScanners.addAll(Arrays.asList(scanners));
        }
    }
}
