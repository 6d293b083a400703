/*
 * Hosts a PIR control fragment for the device passed in the intent and relays each controller
 * callback (connected, disconnected, change, read, write) to it. onCreate sets the shared device,
 * controller and fragment fields, which every later callback uses. onResume registers this
 * activity as listener and either starts a connection or, when already connected, reads
 * "pir_settings" at once. onConnected reads the PIR settings and reads and subscribes to power and
 * battery values the device declares. onPause unregisters the listener and drops the connection,
 * so each resume reconnects.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.widget.Toast;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.pir.PIRControlFragment;

import java.util.ArrayList;

public class DevicePIRControlActivity extends DeviceListenerActivity {

    public static final String EXTRA_DEVICE = "device";
    /**
     * Returned by onRegisterScanner; being empty, this activity names no scanner.
     */
    public static final String[] SCANNERS = new String[]{};
    public static final int LAYOUT_ID = R.layout.activity_pir_control;
    public final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };
    public Device device;
    public DeviceController deviceController;
    public PIRControlFragment fragment;

    private void setupActionBar(ActionBar actionBar) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.eglo_pir);
    }

    private void write(String property, Object... args) {
        deviceController.write(property, args);
    }

    public Device getDevice() {
        return device;
    }

    public DeviceController getDeviceController() {
        return deviceController;
    }

    @Override
    public void onChange(DeviceController deviceController, String name, Object... args) {
        // The fragment sees every change first; a battery change also rebuilds the options menu.
        fragment.onChange(deviceController, name, args);

        if ("battery_level".equals(name)) {
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onConnected(DeviceController deviceController) {
        // The settings read is requested before the fragment is told about the connection.
        deviceController.read("pir_settings");

        fragment.onConnected(deviceController);
        notify(this, "SUCCEED_MESSAGE");

        // Only properties the device lists are read and subscribed, so a device without a battery
        // gets no battery request.
        ArrayList<String> properties = deviceController.getDevice().getProperties();

        if (properties.contains("power_state")) {
            deviceController.read("power_state");
            deviceController.subscribe("power_state");
        }

        if (properties.contains("battery_level")) {
            deviceController.read("battery_level");
            deviceController.subscribe("battery_level");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        device = getIntent().getParcelableExtra(EXTRA_DEVICE);
        deviceController = DeviceManager.getInstance().getController(device, false);
        // After a re-creation the fragment manager already holds the fragment, so reusing it keeps
        // a second one from being added to the same frame.
        fragment = (PIRControlFragment) getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        if (fragment == null) {
            fragment = new PIRControlFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.frameLayout,fragment);
            transaction.commit();
        }
        setupActionBar(getSupportActionBar());
    }

    @Override
    public void onDisconnected(DeviceController deviceController, int... reasonCode) {
        fragment.onDisconnected(deviceController);
        // Checks the activity's own controller rather than the callback argument; while a
        // reconnect is in progress the screen stays open and is only closed once the controller is
        // neither connected nor connecting.
        if (!this.deviceController.isConnected() && !this.deviceController.isConnecting()) {
            Toast.makeText(this, R.string.popup_connection_interrupted, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister local broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverLocal);

        notify(this, "SUCCEED_MESSAGE");
        // The listener is removed before disconnecting, so this activity is no longer registered
        // when the disconnection happens.
        deviceController.unregisterDeviceListener(this);
        deviceController.disconnect();
    }

    @Override
    public void onRead(DeviceController deviceController, String name, Object... args) {
        fragment.onRead(deviceController, name, args);
    }

    @Override
    public String[] onRegisterScanner() {
        return SCANNERS;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Register local broadcast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal, new IntentFilter(SmartControlApplication.class.getName()));

        deviceController.registerDeviceListener(this);

        // A fresh connection gets its settings read in onConnected; an existing one will not call
        // onConnected again, so the read is issued here.
        if (!deviceController.isConnected()) {
            deviceController.connect();
            notify(this, "PROGRESS_MESSAGE");
        } else {
            deviceController.read("pir_settings");
        }
    }

    @Override
    public void onWrite(DeviceController deviceController, String name, Object... args) {
        fragment.onWrite(deviceController, name, args);
    }

    @Override
    public void setContentView() {
        setContentView(LAYOUT_ID);
    }

    @Override
    public void onMtuChanged(int mtu, int status) {

    }
}
