/*
 * Runs the Wi-Fi provisioning step of a device install wizard. It asks the controller held by the
 * host activity to finish provisioning, and when the gateway has no cloud connection it first
 * waits for one. It then shows progress, success or an error in its own views and in the
 * activity's Next and Previous buttons. Bluefi devices ignore mesh packets while provisioning runs
 * and succeed as soon as the network is joined. ESP devices succeed only when provisioning has
 * completed and the device is also linked by gateway scan, and mReceiverLocal checks again on each
 * matching device broadcast. Callbacks can arrive off the UI thread, so every view change is
 * posted with runOnUiThread.
 */
package com.melmelio.smart.control.installwizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceScanner;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.ESPTouchFinder;
import com.melmelio.core.impl.GatewareControllerInterface;
import com.melmelio.core.impl.WifiProvisioningListener;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.DeviceWizardActivity;
import com.melmelio.smart.control.L4HConnectionChecker;
import com.melmelio.smart.control.L4HConnectionListener;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlApplication;
import com.melmelio.smart.control.common.Log;

import java.util.Timer;

public class WifiProvisioningFragment extends Fragment implements WifiProvisioningListener, L4HConnectionListener {

    /**
     * Layout inflated by onCreateView.
     */
    public static int LAYOUT_ID = R.layout.wizard_wifi_provisioning;
    /**
     * Step id passed to onCurrentStepUpdate while the cloud checker runs, so the step label map
     * must also hold a label for it.
     */
    public static int REGISTERING_USER_TO_L4H_CLOUD_STEP_ID = -1;

    /**
     * These bound views are null until onCreateView has run ButterKnife.bind.
     */
    @BindView(R.id.connecting_progress_bar)
    public ProgressBar progressBar;
    @BindView(R.id.connected_to_wifi)
    public FloatingActionButton connectedToWifiIndicator;
    @BindView(R.id.please_wait_for_connexion)
    public TextView pleaseWaitTextView;

    @BindView(R.id.step_label_text_view)
    public TextView stepLabelTextView;

    /**
     * Next and Previous belong to the host activity's layout, not this fragment's, and are looked
     * up in onViewCreated.
     */
    public Button mNext;
    public Button mPrevious;

    public DeviceWizardActivity mDeviceWizardActivity;

    /**
     * Read in onActivityCreated and cast to BluefiController whenever the device is a Bluefi
     * device.
     */
    public GatewareControllerInterface wifiDeviceController;

    /**
     * Set by both error callbacks and never cleared here.
     */
    public boolean errorOccured = false;
    /**
     * Guards the cloud wait so that provisioning starts only once.
     */
    public boolean waitingForL4HCloudConnection = false;
    /**
     * Set only for ESP devices, when the network connection is reported, and read again by
     * mReceiverLocal.
     */
    public boolean isProvisioningComplete = false;

    /**
     * Reverses what connectToWifiNetwork set up: Bluefi mesh packet handling is turned back on and
     * this fragment stops being the controller's provisioning listener. It needs onActivityCreated
     * to have set the controller.
     */
    public void cleanUpDependencies() {
        if (mDeviceWizardActivity.getDevice().isBluefiDevice())
            ((BluefiController) wifiDeviceController).setIgnoreMeshPacket(false);

        wifiDeviceController.resetProvisioningListener();
    }

    public void connectToWifiNetwork() {
        // Next stays disabled until a success path enables it again.
        mNext.setEnabled(false);
        if (mDeviceWizardActivity.getDevice().isBluefiDevice()) {
            ((BluefiController) wifiDeviceController).setIgnoreMeshPacket(true);
            wifiDeviceController.completeWifiProvisioning(this);
        } else {
            // case of L4H Gateways with available cloud connection
            if (DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().isL4HConnected()) {
                wifiDeviceController.completeWifiProvisioning(this);
                waitingForL4HCloudConnection = false;
            } else {
                // No cloud connection yet, so the scanner is asked to require one and provisioning
                // is deferred to the cloud callbacks.
                DeviceScanner.getInstance().getGatewareScanner().setCloudNeeded(true);
                // Exactly one of onConnectedToL4H or setL4HCloudConnected starts provisioning
                // while this is true, and each clears it. Set before the checker starts, as it may
                // report at once.
                waitingForL4HCloudConnection = true;
                // waits for the cloud to be connected
                Timer t = new Timer();
                // The checker is a timer task scheduled with zero delay on a new Timer, so it runs
                // on that timer's thread and reports back through the L4HConnectionListener
                // methods.
                L4HConnectionChecker l4hConnectionChecker = new L4HConnectionChecker(getResources().getString(R.string.cloud_account_type), t, this);
                t.schedule(l4hConnectionChecker, 0);
                // Shows the cloud registration label while the wait lasts.
                onCurrentStepUpdate(REGISTERING_USER_TO_L4H_CLOUD_STEP_ID);
            }
        }
    }

    public boolean hasErrorOccured() {
        return errorOccured;
    }

    public boolean isProvisioningComplete() {
        return isProvisioningComplete;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run before connectToWifiNetwork, which the re-provisioning branch below calls at
        // once.
        wifiDeviceController = (GatewareControllerInterface) ((DeviceWizardActivity) getActivity()).getController();

//      Start provisioning if re-provisioning
        if (mDeviceWizardActivity.getDevice().isWifiESPDevice() && mDeviceWizardActivity.isReprovisioning()) {
            connectToWifiNetwork();
        }
    }

    @Override
    public void onConnectedToL4H() {

        // we check we were waiting for cloud connection to trigger provisioning
        if (waitingForL4HCloudConnection) {
            wifiDeviceController.completeWifiProvisioning(this);
            waitingForL4HCloudConnection = false;
        }
    }

    @Override
    public void onConnectionToWifiNetwork(String ssid, String bssid) {
        if (mDeviceWizardActivity.getDevice().isWifiESPDevice()) {
            // Store the reported MAC address in standard format
            String formattedNetworkMac = HardwareUtils.getMACAddressInStandardFormat(bssid);
            mDeviceWizardActivity.setDeviceMACAddress(formattedNetworkMac);
            isProvisioningComplete = true;
            // If the device is not linked by gateway scan yet, success is shown later by
            // mReceiverLocal when a matching device broadcast arrives.
            if (mDeviceWizardActivity.getDevice().getIsLinkedByGatewareScan() && isProvisioningComplete) {
                onDeviceReachable();
            }
        } else {
            ((BluefiController) wifiDeviceController).setIgnoreMeshPacket(false);
            ((BluefiController) wifiDeviceController).setIsProvisioned(true);
            mDeviceWizardActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    connectedToWifiIndicator.setVisibility(View.VISIBLE);
                    pleaseWaitTextView.setVisibility(View.GONE);
                    mNext.setEnabled(true);
                    mPrevious.setEnabled(false);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every other method reads this activity, so it is cached at the earliest callback.
        mDeviceWizardActivity = (DeviceWizardActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(LAYOUT_ID, container, false);
        // Binding must come before onViewCreated, which makes stepLabelTextView visible.
        ButterKnife.bind(this, layout);

        return layout;
    }

    @Override
    public void onCurrentStepUpdate(final int step) {

        // Step updates can come from background threads, such as the cloud checker's timer thread.
        mDeviceWizardActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String text;

//              Update text view with relevant step description
                int resId = ESPTouchFinder.getProvisioningStepLabelMap().get(step);
                text = getString(resId);
                stepLabelTextView.setText(text);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDeviceReachable() {
        mDeviceWizardActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                connectedToWifiIndicator.setVisibility(View.VISIBLE);
                pleaseWaitTextView.setVisibility(View.GONE);
                mNext.setEnabled(true);
                mPrevious.setEnabled(false);
            }
        });
    }

    @Override
    public void onL4HConnectionError(final String errorMsg) {
        // The flag is set before posting, so hasErrorOccured reports the error before the views
        // change.
        errorOccured = true;
        mDeviceWizardActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(getClass().getName(), "onL4HConnectionError() errorMsg = " + errorMsg);
                // A null message or this exact string is only logged and leaves the screen as it
                // was. Otherwise Previous is enabled so the user can go back, and Next stays
                // disabled.
                if (errorMsg != null && !"null status = 500".equals(errorMsg)) {
                    progressBar.setVisibility(View.GONE);
                    mNext.setEnabled(false);
                    mPrevious.setEnabled(true);
                    stepLabelTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.error));
                    stepLabelTextView.setText(errorMsg);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is registered only between onResume and onPause, so broadcasts sent while
        // the fragment is paused are not seen.
        LocalBroadcastManager.getInstance(mDeviceWizardActivity.getApplicationContext()).unregisterReceiver(mReceiverLocal);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(mDeviceWizardActivity.getApplicationContext()).
                registerReceiver(mReceiverLocal,
                        new IntentFilter(SmartControlApplication.class.getName()));
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Looked up in the activity's view tree, so the activity layout must hold these ids.
        mNext = (Button) mDeviceWizardActivity.findViewById(R.id.next);
        mNext.setEnabled(false);

        mPrevious = (Button) mDeviceWizardActivity.findViewById(R.id.previous);

        stepLabelTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onWifiProvisioningError(final String errorMsg) {
        // Tests the controller's type here, while other methods test the device's flags.
        if (wifiDeviceController instanceof BluefiController) {
            ((BluefiController) wifiDeviceController).setIgnoreMeshPacket(false);
            ((BluefiController) wifiDeviceController).setIsProvisioned(false);
        }

        errorOccured = true;
        mDeviceWizardActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(getClass().getName(), "onWifiProvisioningError() errorMsg = " + errorMsg);
                if (errorMsg != null && !"null status = 500".equals(errorMsg)) {
                    progressBar.setVisibility(View.GONE);
                    // After a provisioning error, Next becomes a quit button and Previous is
                    // disabled, unlike the cloud error path.
                    mNext.setText(R.string.quit);
                    mNext.setEnabled(true);
                    mPrevious.setEnabled(false);
                    stepLabelTextView.setTextColor(Color.RED);
                    stepLabelTextView.setText(errorMsg);
                }
            }
        });
    }

    /**
     * Follows the same rule as onConnectedToL4H: nothing happens unless the cloud is connected and
     * the fragment is still waiting.
     */
    public void setL4HCloudConnected(boolean isL4HCloudConnected) {
        if (this.waitingForL4HCloudConnection && isL4HCloudConnected) {
            wifiDeviceController.completeWifiProvisioning(this);
            waitingForL4HCloudConnection = false;
        }
    }

    /**
     * Does Nothing
     */
    @Override
    public void discoveryStarted() {
    }

    /**
     * Does nothing
     *
     * @param result
     * @param status
     */
    @Override
    public void discoveryStopped(ESPTouchFinder.DISCOVERY_STATUS result, String status) {
    }

    /**
     * Does nothing
     *
     * @param version
     * @param model
     */
    @Override
    public void initRescueMode(String version, String model) {
    }

    /**
     * Does nothing.
     */
    @Override
    public void onStopScanningWifiAPS() {
    }

    /**
     * Does nothing.
     */
    @Override
    public void onWifiListUpdated() {
    }

    /**
     * Does nothing.
     */
    @Override
    public void onWifiNetworkInfosRequested() {
    }

    /**
     * Completes ESP success. For example, if provisioning finished before gateway scan linked the
     * device, the first broadcast for this device that shows it linked calls onDeviceReachable.
     */
    public final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (mDeviceWizardActivity.getDevice().isWifiESPDevice()) {

                // Intents without a DEVICE extra are ignored.
                if (intent.hasExtra("DEVICE")) {
                    Device device = intent.getParcelableExtra("DEVICE");

                    // Broadcasts about other devices, by equals, are ignored.
                    if (mDeviceWizardActivity.getDevice().equals(device)) {

                        if (device.getIsLinkedByGatewareScan() && isProvisioningComplete) {
                            onDeviceReachable();
                        }
                    }
                }
            }
        }
    };
}
