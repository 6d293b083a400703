/*
 * Shows the progress of a Wi-Fi access-point discovery inside WifiDiscoveryActivity and lists the
 * ESPTouch device chosen for provisioning. When a scanned device is accepted, it gets the
 * activity's discovery parameters as provisioning credentials and replaces the list contents.
 * Discovery and its timeout timer are then cancelled, and the result is reported through
 * onDiscoveryStopped. onDiscoveryStarted runs a linear progress animation plus a Timer that
 * cancels discovery after MAX_DISCOVERY_DURATION seconds. When the activity has a UUID to
 * reprovision, success needs two volatile flags: one set by a scan of that UUID and one by a
 * DISCOVERY_OK stop.
 */
package com.melmelio.smart.control;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.impl.ESPTouchFinder;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.common.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the scanner's listener and as the click and long-click listener handed to the list
 * adapter.
 */
public class WifiDiscoveryResultsAccessPointFragment extends Fragment implements DeviceScanner.OnScanListener, View.OnClickListener, View.OnLongClickListener {

    /**
     * Inflated in onCreateView; the bound ids below must all exist in this layout.
     */
    public static int LAYOUT_ID = R.layout.fragment_wifi_discovery_results_access_point;
    @BindView(R.id.progress_bar)
    public ProgressBar progress_bar;

    @BindView(R.id.results_list)
    public RecyclerView results_list;

    @BindView(R.id.progress_spinner)
    public ProgressBar progress_spinner;

    @BindView(R.id.no_device_layout)
    public LinearLayout no_device_layout;

    @BindView(R.id.info_message)
    public TextView info_message;

    @BindView(R.id.current_step)
    public TextView current_step;

    @BindView(R.id.keep_device_near_router_text)
    public TextView keep_device_near_router_text;

    /**
     * Created in onCreate, so it survives view recreation; onScan clears it before adding, so each
     * accepted scan leaves a single entry.
     */
    public DeviceScannerAdapter results_list_adapter;

    /**
     * Set on attach and on resume, nulled in onDetach, so Timer and discovery callbacks test it
     * before use.
     */
    public WifiDiscoveryActivity parentActivity;

    /**
     * A new Timer is made on each onDiscoveryStarted; it is cancelled when a device is accepted or
     * discovery restarts.
     */
    public Timer stopDiscoveryTimer;
    public TimerTask stopDiscoveryTask;

    /**
     * Moves the progress bar from 0 to 100 over the discovery duration; end() jumps it to 100 on
     * stop, error or success.
     */
    public ValueAnimator animator;

    /**
     * Last device accepted by onScan; onClick passes this field, not the clicked row's device, to
     * the wizard.
     */
    public Device deviceToProvisioned;

    /**
     * Seconds read from resources, multiplied by 1000 for both the animation and the timeout, so
     * 60 becomes 60000 ms.
     */
    public int MAX_DISCOVERY_DURATION;

    /**
     * Volatile so a value written by one callback thread is seen by another; both flags must be
     * true for reprovisioning to count as complete.
     */
    public volatile boolean reprovisionedDeviceReachable = false;
    public volatile boolean isReprovisioningOK = false;

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        // Another host type leaves parentActivity null until onResume casts getActivity().
        if (ctx instanceof WifiDiscoveryActivity) {
            parentActivity = (WifiDiscoveryActivity) ctx;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        results_list_adapter = new DeviceScannerAdapter(getContext(), this, this);
        // getResources() needs an attached fragment, which holds during onCreate.
        MAX_DISCOVERY_DURATION = getResources().getInteger(R.integer.wifi_ap_mode_duration_secs);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(LAYOUT_ID, container, false);
        // The annotated view fields stay null until this bind runs.
        ButterKnife.bind(this, rootView);

        results_list.setHasFixedSize(true);

        results_list.setLayoutManager(new LinearLayoutManager(getContext()));
        results_list.setAdapter(results_list_adapter);

        Bundle args = getArguments();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        parentActivity = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The observer and scan listener are dropped while paused and added back in onResume, so
        // registration stays paired and no scan reaches a paused fragment.
        results_list_adapter.unregisterAdapterDataObserver(mObserver);

        DeviceScanner.getInstance().unregisterOnScanListener((DeviceScanner.OnScanListener) this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed because onDetach nulls it; the cast throws if the host is a different
        // activity.
        parentActivity = (WifiDiscoveryActivity) getActivity();

        results_list_adapter.registerAdapterDataObserver(mObserver);

        DeviceScanner.getInstance().registerOnScanListener((DeviceScanner.OnScanListener) this);
    }

    /**
     * Drives the empty-state layout: hidden as soon as any items are inserted, shown again only
     * when a removal leaves the adapter empty.
     */
    public RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    no_device_layout.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            if (results_list_adapter.getItemCount() == 0) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        no_device_layout.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    };

    @Override
    public void onScanStarted(DeviceScanner scanner) {
    }

    @Override
    public void onScan(DeviceScanner scanner, final Device device) {
        // It must be an ESPTouch device
        if (device.isWifiESPDevice()) {
            // Handle case where this is a reprovisioned device for wizard logic
            if ((parentActivity.getDeviceUUIDToReprovision() != null) && (parentActivity.getDeviceUUIDToReprovision().equals(device.getUUID()))) {
                // A scan of the UUID being reprovisioned only marks it reachable; completion also
                // needs isReprovisioningOK, which onDiscoveryStopped sets.
                Log.v(WifiDiscoveryResultsAccessPointFragment.class.getName(), "onScan() REPROVISIONED DEVICE FOUND BY GATEWARE : " + device);
                ESPTouchController controller = (ESPTouchController) DeviceManager.getInstance().getController(device, true);
                reprovisionedDeviceReachable = true;
                checkIsReprovisioningComplete();
            } else {
                Log.v(WifiDiscoveryResultsAccessPointFragment.class.getName(), "onScan() ESPTouch device found " + device);
                // Check if already exist in DB
                if (DevicesDbHelper.isDeviceExist(parentActivity.getDatabaseHelper(), device)) {
                    // Only a warning: a device already in the database still goes on to be
                    // provisioned below.
                    Log.w(WifiDiscoveryResultsAccessPointFragment.class.getName(), "onScan() ESPTouch device found already in database !! " + device);
                }
                // Provisioning needs the Wi-Fi discovery parameters
                if (parentActivity.getEspTouchFinder().getWifiDiscoveryParametersJSON() != null) {
                    final ESPTouchController controller = (ESPTouchController) DeviceManager.getInstance().getController(device, true);
                    // Check that the device has a ProvisioningInfo
                    if (controller.getProvisioningInfo() == null) {
                        Log.e(WifiDiscoveryResultsAccessPointFragment.class.getName(), "onScan() ESP device's ProvisioningInfo null => cannot be provisioned");
                        return;
                    }
                    // Check if device should be avoided as it is a MOCK device
                    if (controller.shouldIgnoreDevice()) {
                        Log.e(WifiDiscoveryResultsAccessPointFragment.class.getName(), "onScan() This is a MOCK ESP device => Ignore it");
                        return;
                    }

                    // Stored before the credentials are set; onClick later reads this field.
                    this.deviceToProvisioned = device;

                    // Set provisioning credentials and update WifiDiscovery results list
                    controller.setProvisioningCredentialsJSON(parentActivity.getEspTouchFinder().getWifiDiscoveryParametersJSON());

                    results_list_adapter.clear();
                    results_list_adapter.add(deviceToProvisioned);

                    // Stop discovery once a device has been found
                    parentActivity.cancelDiscovery();

                    // Cancel the discovery timeout timer
                    if (stopDiscoveryTimer != null) {
                        // Cancelling the Timer discards its pending task, so the timeout will not
                        // cancel discovery again or end the animator.
                        stopDiscoveryTimer.cancel();
                    }
                    // Immediate call of onDiscoveryStopped as a device has been discovered and registered
                    onDiscoveryStopped(ESPTouchFinder.DISCOVERY_STATUS.DISCOVERY_OK);
                } else {
                    Log.e(WifiDiscoveryResultsAccessPointFragment.class.getName(), "onScan() WifiDiscoveryParametersJSON is null => cannot be provisioned");
                }
            }
        }

    }

    @Override
    public void onScanFinished(DeviceScanner scanner) {

    }

    // Click on device in the list to start wizard
    @Override
    public void onClick(View v) {

        // The clicked view is a row of results_list, and its holder carries that row's device.
        DeviceScannerAdapter.DeviceViewHolder holder = (DeviceScannerAdapter.DeviceViewHolder) results_list.getChildViewHolder(v);
        Device device = holder.device;
        if (device.isWifiESPDevice()) {
            ESPTouchController controller = (ESPTouchController) DeviceManager.getInstance().getController(device, true);
            if (controller.getProvisioningInfo() == null) {
                Log.e(WifiDiscoveryResultsAccessPointFragment.class.getName(), "onClick() ESP device's ProvisioningInfo null => cannot provision");
            } else {
                Context ctx = getContext();

                // Start the GATEWARE scan
                DeviceScanner.getInstance().startGatewareScan();

                Log.i(WifiDiscoveryResultsAccessPointFragment.class.getName(), "onClick() Start wizard install for ESP device " + deviceToProvisioned);
                Intent intent = new Intent(ctx, DeviceWizardActivity.class);
                intent.putExtra("device", this.deviceToProvisioned);
                // Request code 1; because the activity starts the wizard, the result arrives in
                // the activity's onActivityResult, not in this fragment.
                getActivity().startActivityForResult(intent, 1);
            }
        }

    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves long presses unconsumed.
        return false;
    }

    /**
     * With a UUID to reprovision and DISCOVERY_OK, records success and checks whether the device
     * was also seen; in any other case with an attached activity, it just ends the progress
     * animation on the UI thread.
     */
    public void onDiscoveryStopped(ESPTouchFinder.DISCOVERY_STATUS status) {
        Log.v(WifiDiscoveryResultsAccessPointFragment.class.getName(), "onDiscoveryStopped()");

        if ((parentActivity!= null) && (parentActivity.getDeviceUUIDToReprovision() != null) && (ESPTouchFinder.DISCOVERY_STATUS.DISCOVERY_OK == status)) {
            isReprovisioningOK = true;
            checkIsReprovisioningComplete();
        }
        else if (parentActivity != null) {
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (animator != null) {
                        animator.end();
                    }
                }
            });
        }
    }

    public void onDiscoveryStarted() {

        // Without an attached activity neither the animation nor the timeout is started.
        if (getActivity() == null) {
            Log.e(WifiDiscoveryResultsAccessPointFragment.class.getName(), "onDiscoveryStarted() parentActivity is null");
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Built on the UI thread because a ValueAnimator needs a thread with a Looper; the
                // "progress" property drives ProgressBar.setProgress.
                animator = ObjectAnimator.ofInt(progress_bar, "progress", 0, 100);
                // The same duration as the timer below, so the bar reaches 100 when the timeout
                // fires, for example after 60000 ms for 60 seconds.
                animator.setDuration(1000 * MAX_DISCOVERY_DURATION);
                animator.setInterpolator(new LinearInterpolator());
                animator.start();
            }
        });

        // Set a timer to stop the discovery after some time
        stopDiscoveryTask = new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer's own thread, so the animator is ended through runOnUiThread.
                Log.v(WifiDiscoveryResultsAccessPointFragment.class.getName(), "stopDiscoveryTask stopping discovery after timeout ");

                if (parentActivity != null) {
                    parentActivity.cancelDiscovery();
                    parentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            animator.end();
                        }
                    });
                }
            }
        };
        // A new Timer on each start. The previous one is cancelled here so its thread ends.
        if (stopDiscoveryTimer != null) {
            stopDiscoveryTimer.cancel();
        }
        stopDiscoveryTimer = new Timer();
        // One-shot delay; the task runs once unless cancelled first.
        stopDiscoveryTimer.schedule(stopDiscoveryTask, 1000 * MAX_DISCOVERY_DURATION);

    }

    /**
     * Cancels the pending timeout task, marks the error on the activity, then shows the message in
     * red in place of the empty state. A null message, or exactly "null status = 500", only sets
     * the error flag and changes no view.
     */
    public void displayErrorMessage(final String errorMsg) {
        Log.e(WifiDiscoveryResultsAccessPointFragment.class.getName(), "displayErrorMessage() errorMsg = " + errorMsg);
        if (null != stopDiscoveryTask) {
            stopDiscoveryTask.cancel();
        }
        if (null != this.parentActivity) {
            this.parentActivity.setErrorOccured(true);

            this.parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if( (errorMsg != null) && (!"null status = 500".equals(errorMsg))) {
                        no_device_layout.setVisibility(View.GONE);
                        info_message.setTextColor(getResources().getColor(R.color.red));
                        info_message.setText(errorMsg);
                        info_message.setVisibility(View.VISIBLE);
                        if (animator != null) {
                            animator.end();
                        }
                    }
                }
            });
        }
    }

    /**
     * Posts the label to the UI thread; it is dropped when the fragment is detached.
     */
    public void displayStepLabel(final String stepLabel) {
        if (null != this.parentActivity) {
            this.parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    current_step.setText(stepLabel);
                }
            });
        }
    }

    /**
     * Called from both onScan and onDiscoveryStopped, and whichever runs second completes it: a
     * scan first gives reachable=true and OK=false, so it only logs; the later DISCOVERY_OK sets
     * OK and calls again, now succeeding.
     */
    private void checkIsReprovisioningComplete() {
        if (isReprovisioningOK && reprovisionedDeviceReachable) {
            Log.v(WifiDiscoveryResultsAccessPointFragment.class.getName(), "checkIsReprovisioningComplete() Reprovisioning successfully completed");
            // Success is recorded on the activity before the view changes are posted.
            parentActivity.setSuccessOccured(true);
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Hides the hint, empty state and progress bar and shows the congratulations
                    // text in their place.
                    keep_device_near_router_text.setVisibility(View.GONE);
                    no_device_layout.setVisibility(View.GONE);
                    info_message.setText(R.string.wizard_congratulations_device);
                    info_message.setVisibility(View.VISIBLE);
                    progress_bar.setVisibility(View.GONE);
                    if (animator != null) {
                        animator.end();
                    }
                }
            });
        } else {
            Log.w(WifiDiscoveryResultsAccessPointFragment.class.getName(), "checkIsReprovisioningComplete() not complete : isReprovisioningOK = " + isReprovisioningOK + " reprovisionedDeviceReachable = " + reprovisionedDeviceReachable);
        }
    }
}
