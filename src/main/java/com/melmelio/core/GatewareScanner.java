/*
 * Connects gateware discovery callbacks to the app: each found device is converted to a core
 * Device and handed to the owning DeviceScanner's onScan, while updates and removals are mirrored
 * into DeviceManager. When scanning stops, DeviceManager's gateware devices are reset first, then
 * deinit() is posted to the main looper.
 */
package com.melmelio.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melmelio.core.model.Device;
import com.melmelio.gateware.GatewareScannerAbstract;
import com.melmelio.gateware.resource.device.IBridgeDevice;
import com.melmelio.gateware.resource.device.IGWDevice;

import java.util.Set;

/**
 * Gateware scanner, based on {@link GatewareScannerAbstract}: onScan() - remove() - etc.
 * Uses R.raw.gateware as configuration.
 *
 */
public class GatewareScanner extends GatewareScannerAbstract {

    public DeviceScanner deviceScanner;

    public Context context;

    public GatewareScanner(Context applicationContext, Set<String> allowSources, DeviceScanner scanner) {
        // DeviceScanner passes null for allowSources; configuration comes from the raw gateware
        // resource.
        super(applicationContext, allowSources, R.raw.gateware);
        this.deviceScanner = scanner;
        this.context = applicationContext;
    }

    @Override
    public void onDeviceRemoved(IGWDevice device) {
        DeviceManager.getInstance().removeGatewareDevice(device);
    }

    @Override
    public void onDeviceUpdate(IGWDevice gatewareDevice) {
        // Only bridge updates are announced to scan listeners, but every update still reaches
        // DeviceManager below.
        if (gatewareDevice instanceof IBridgeDevice) {
            // Raise Gateware Device to Core
            Device device = Device.getGatewareDevice(gatewareDevice);

            // Devices that Device.getGatewareDevice cannot convert come back null and are skipped.
            if (device != null) {
                deviceScanner.onScan(device);
            }
        }

        DeviceManager.getInstance().updateGatewareDevice(gatewareDevice);
    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onStopped() {
        DeviceManager.getInstance().resetGatewareDevices();

        Handler mHandler = new Handler(Looper.getMainLooper());

        // Posting defers deinit until after this callback returns, so it runs on the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Deinit gateware on the main thread
                deinit();
            }
        });
    }

    @Override
    public void onStopping() {

    }

    @Override
    public void onScan(IGWDevice device) {
        Device dev = Device.getGatewareDevice(device);

        if (dev != null) {
            deviceScanner.onScan(dev);
        }
    }

}
