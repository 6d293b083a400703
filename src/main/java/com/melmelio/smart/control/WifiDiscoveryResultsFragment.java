/*
 * Shows the outcome of a Wi-Fi device discovery run by the host WifiDiscoveryActivity: a list of
 * found ESP devices ready for provisioning, a progress bar that fills over the configured
 * discovery duration, and fallback layouts when nothing is found. DeviceScanner delivers devices
 * to onScan, which filters them and adds those with provisioning info and credentials to the
 * adapter, while an AdapterDataObserver hides or shows the searching layout as the list fills or
 * empties. onDiscoveryStarted starts the animation and a Timer that cancels the activity's
 * discovery after the maximum duration, and onDiscoveryStopped handles the end of a run. When a
 * known device is re-provisioned, success needs both a DISCOVERY_OK stop and that device turning
 * up in a scan, in either order. onResume registers the listeners and clears the list, and onPause
 * undoes this and cancels the timer and the discovery.
 */
package com.melmelio.smart.control;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.impl.ESPTouchFinder;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.common.Log;

import java.util.Timer;
import java.util.TimerTask;

public class WifiDiscoveryResultsFragment extends Fragment implements DeviceScanner.OnScanListener,
        View.OnClickListener, View.OnLongClickListener {

    static public int LAYOUT_ID = R.layout.fragment_wifi_discovery_results;

    /**
     * Bound by ButterKnife.bind in onCreateView; these fields are null before that call and again
     * after the binding's unbind.
     */
    @BindView(R.id.results_list) public RecyclerView results_list;
    @BindView(R.id.wifi_use_access_point) public Button wifi_use_access_point;
    @BindView(R.id.wifi_discovery_start_again) public Button wifi_discovery_start_again;
    @BindView(R.id.progress_bar) public ProgressBar progress_bar;
    @BindView(R.id.discovering_devices) public LinearLayout discovering_devices;
    @BindView(R.id.access_point_mode_info_layout) public LinearLayout access_point_mode_info_layout;
    @BindView(R.id.no_device_found) public LinearLayout no_device_found;
    @BindView(R.id.info_message) public TextView info_message;
    @BindView(R.id.keep_device_near_router_text) public TextView keep_device_near_router_text;

    /**
     * Created in onCreate, before any view exists, so onResume and the scan callbacks can use it;
     * this fragment is passed in as both the click and the long-click listener.
     */
    public DeviceScannerAdapter results_list_adapter;
    /**
     * Seconds, read from resources in onCreate and multiplied by 1000 for both the animator
     * duration and the timer delay, e.g. 30 gives 30000 ms.
     */
    public int MAX_DISCOVERY_DURATION;
    /**
     * Set on the UI thread in onDiscoveryStarted; while it is null, onDiscoveryStopped treats the
     * progress as never started and leaves the views alone.
     */
    public ValueAnimator animator;
    /**
     * Replaced on each onDiscoveryStarted; the task cancels discovery once the maximum duration
     * has passed, and it is cancelled early on success or on pause.
     */
    public Timer stopDiscoveryTimer;
    public TimerTask stopDiscoveryTask;
    public WifiDiscoveryActivity parentActivity; // Host activity in possession of current discovery background task

    /**
     * Volatile because scan and discovery callbacks write these flags and
     * checkIsReprovisioningComplete reads them; both must be true for re-provisioning to count as
     * complete, and only this one is reset in onResume.
     */
    public volatile boolean reprovisionedDeviceReachable = false;
    public volatile boolean isReprovisioningOK = false;

    @OnClick(R.id.wifi_use_access_point)
    public void startWifiAccessPointMode() {
        Log.d(this.getClass().getName(),"startWifiAccessPointMode() Start WIFI Access Point Mode");
        parentActivity.prepareWifiAccessPointMode();
    }

    @OnClick(R.id.wifi_discovery_start_again)
    public void startAgainWifiDiscovery() {
        Log.d(this.getClass().getName(),"startAgainWifiDiscovery()");
        parentActivity.restartWifiDiscovery();
    }

    /**
     * Called from both onScan and onDiscoveryStopped, so whichever signal arrives second finds
     * both flags set and completes. On success it marks the activity and cancels the pending
     * timeout so it cannot later show the "no device found" layout. It then stops the progress on
     * the UI thread, hides the status layouts and shows the congratulations message.
     */
    private void checkIsReprovisioningComplete() {
        if (isReprovisioningOK && reprovisionedDeviceReachable) {
            Log.i(this.getClass().getName(), "checkIsReprovisioningComplete() isReprovisioningComplete");
            parentActivity.setSuccessOccured(true);
            if (stopDiscoveryTask != null) {
                stopDiscoveryTask.cancel();
            }

            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (animator != null) {
                        animator.cancel();
                    }
                    progress_bar.setVisibility(View.GONE);
                    keep_device_near_router_text.setVisibility(View.GONE);
                    no_device_found.setVisibility(View.GONE);
                    access_point_mode_info_layout.setVisibility(View.GONE);
                    discovering_devices.setVisibility(View.GONE);
                    info_message.setText(R.string.wizard_congratulations_device);
                    info_message.setVisibility(View.VISIBLE);
                }
            });



        } else {
            // The first of the two signals ends here, and nothing changes until the second one
            // calls again.
            Log.w(this.getClass().getName(), "checkIsReprovisioningComplete() not complete : isReprovisioningOK = "
                    + isReprovisioningOK + " reprovisionedDeviceReachable = " + reprovisionedDeviceReachable);
            return;
        }
    }

    /**
     * Callable from any thread, since the view update is posted to the UI thread. A null message
     * and the exact text "null status = 500" are dropped without touching the views; any other
     * message replaces the "no device found" layout with the text in red.
     */
    public void displayErrorMessage(final String errorMsg) {

        parentActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (errorMsg == null || "null status = 500".equals(errorMsg))
                            return;

                        no_device_found.setVisibility(View.GONE);
                        info_message.setTextColor(getResources().getColor(R.color.red));
                        info_message.setText(errorMsg);
                        info_message.setVisibility(View.VISIBLE);
                    }
                });
    }

    @Override
    public void onClick(View view) {
        Device currentDevice = ((DeviceScannerAdapter.DeviceViewHolder) results_list.getChildViewHolder(view)).device;

        if (currentDevice.isWifiESPDevice()) {
            ESPTouchController espDevice = (ESPTouchController) DeviceManager.getInstance().getController(currentDevice,true);
            if (espDevice.getProvisioningInfo() == null ) {
                Log.e(this.getClass().getName(), "onClick() ESP device's ProvisioningInfo null => cannot provision");
                return;
            }
            Log.w(this.getClass().getName(), "onClick() Start Wizard install for ESP device " + currentDevice);
            Intent intent = new Intent(getContext(),DeviceWizardActivity.class);
            intent.putExtra("device", currentDevice);
            parentActivity.startActivityForResult(intent, 1);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        return false;
    }

    /**
     * Android recreates fragments through this no-argument constructor.
     */
    public WifiDiscoveryResultsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        results_list_adapter = new DeviceScannerAdapter(getContext(), this, this);
        // Cast from getActivity, so a host that is not a WifiDiscoveryActivity throws
        // ClassCastException here.
        parentActivity = (WifiDiscoveryActivity) getActivity();
        MAX_DISCOVERY_DURATION = getResources().getInteger(R.integer.wifi_discovery_duration_secs);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(LAYOUT_ID, container, false);
        // Must come before the RecyclerView setup below, because binding is what fills
        // results_list.
        ButterKnife.bind(this, rootView);

        // Declares that item changes do not change the RecyclerView's own size.
        results_list.setHasFixedSize(true);
        results_list.setLayoutManager(new LinearLayoutManager(getContext()));
        results_list.setAdapter(results_list_adapter);

        Bundle args = getArguments();

        return rootView;
    }

    /**
     * Called when a discovery run begins. The UI part runs only while the fragment is attached to
     * an activity, but the timeout is scheduled in any case and reaches the activity through
     * parentActivity set in onCreate.
     */
    public void onDiscoveryStarted() {
        Log.i(this.getClass().getName(), "onDiscoveryStarted() MAX_DISCOVERY_DURATION = " + MAX_DISCOVERY_DURATION);
        if ( getActivity() != null) {
            // Make sure we run in Activity Thread
            getActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            discovering_devices.setVisibility(View.VISIBLE);
                            no_device_found.setVisibility(View.GONE);
                            access_point_mode_info_layout.setVisibility(View.GONE);

                            // Animates the progress property from 0 to 100 linearly over the full
                            // duration, so the bar reaches 100 just as the timeout fires; e.g. a
                            // 60 s duration gives 60000 ms for both.
                            animator = ObjectAnimator.ofInt(progress_bar, "progress", 0, 100);
                            animator.setDuration(MAX_DISCOVERY_DURATION * 1000);
                            animator.setInterpolator(new LinearInterpolator());
                            animator.start();
                        }
                    }
            );
        }

        // Runs on the Timer's own thread, so it cancels discovery there and posts every view
        // change to the UI thread.
        stopDiscoveryTask = new TimerTask() {
            @Override
            public void run() {
                Log.d(this.getClass().getName(), "stopDiscoveryTask() {run}");

                if ( parentActivity != null) {

                    //
                    // Cancel current discovery task in background
                    //
                    parentActivity.cancelDiscovery();

                    parentActivity.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    discovering_devices.setVisibility(View.GONE);
                                    // The fallback layouts appear only if no device was listed by
                                    // the time the timeout fires.
                                    if (results_list_adapter.getItemCount() == 0) {
                                        no_device_found.setVisibility(View.VISIBLE);
                                        access_point_mode_info_layout.setVisibility(View.VISIBLE);
                                    }
                                    if (animator != null) {
                                        // end jumps the bar to 100 instead of leaving it partly
                                        // filled.
                                        animator.end();
                                    }
                                }
                            }
                    );
                }
            }
        };

        // Each call cancels the previous Timer and its task, then creates a new Timer. onPause cancels
        // the latest one so it does not fire after the fragment is paused.
        if (stopDiscoveryTimer != null) {
            stopDiscoveryTimer.cancel();
        }
        stopDiscoveryTimer = new Timer();
        stopDiscoveryTimer.schedule(stopDiscoveryTask, MAX_DISCOVERY_DURATION * 1000);
    }

    /**
     * Called when the activity's discovery ends, with its status. During a re-provisioning, a
     * DISCOVERY_OK result sets one of the two completion flags; any other result, or an ordinary
     * discovery, only tidies the UI.
     */
    public void onDiscoveryStopped(ESPTouchFinder.DISCOVERY_STATUS execStatus) {

        if (parentActivity.getDeviceUUIDToReprovision() != null
                && ESPTouchFinder.DISCOVERY_STATUS.DISCOVERY_OK == execStatus) {
            isReprovisioningOK = true;
            checkIsReprovisioningComplete();
        } else {
            parentActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (animator == null) {
                                // discovery progress was never started: nothing to stop
                                return;
                            }
                            discovering_devices.setVisibility(View.GONE);

                            if (results_list_adapter.getItemCount() == 0 && !reprovisionedDeviceReachable) {
                                // while completing a re-provisioning, the "no device found" layout is not shown
                                no_device_found.setVisibility(View.VISIBLE);
                                access_point_mode_info_layout.setVisibility(View.VISIBLE);
                            }

                            // Finishes the animation at 100.
                            animator.end();
                        }
                    }
            );
        }
    }

    @Override
    public void onScanStarted(DeviceScanner scanner) {
        // Do nothing
    }

    @Override
    public void onScanFinished(DeviceScanner scanner) {
        // Do nothing
    }

    @Override
    public void onPause() {
        super.onPause();

        if (stopDiscoveryTask != null) {
            stopDiscoveryTask.cancel();
        }
        if (stopDiscoveryTimer != null) {
            stopDiscoveryTimer.cancel();
        }
        if (parentActivity != null) {
            parentActivity.cancelDiscovery();
        }
        // Pairs with the registration in onResume, so the observer and the scan listener are added
        // and removed together.
        results_list_adapter.unregisterAdapterDataObserver(mObserver);
        DeviceScanner.getInstance().unregisterOnScanListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        reprovisionedDeviceReachable = false; // reset this flag
        // The observer is registered before clear, so any change notifications sent by clear reach
        // it.
        results_list_adapter.registerAdapterDataObserver(mObserver);
        results_list_adapter.clear();
        DeviceScanner.getInstance().registerOnScanListener(this);
    }

    /**
     * Keeps the searching layout in step with the list: it is hidden as soon as any row is
     * inserted and shown again when removals empty the list. Each callback posts to the UI thread
     * so the view change happens there, whichever thread sent the notification.
     */
    public RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            parentActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            discovering_devices.setVisibility(View.GONE);
                        }
                    }
            );
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            // The layout is shown again once the list is empty.
            if (results_list_adapter.getItemCount() == 0) {
                parentActivity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                discovering_devices.setVisibility(View.VISIBLE);
                            }
                        }
                );
            }
        }
    };

    /*
     *	DeviceScanner.OnScanListener interface
     ***************************************************************************/
    @Override
    public void onScan(DeviceScanner scanner, final Device device) {
        // Devices that are not ESP Wi-Fi devices are ignored entirely.
        if (!device.isWifiESPDevice()) {
            // do nothing
            return;
        }
        // check if a reprovisioning has started
        if (parentActivity.getDeviceUUIDToReprovision() != null
                && parentActivity.getDeviceUUIDToReprovision().equals(device.getUUID())) {
            Log.w(this.getClass().getName(), "onScan() REPROVISIONED DEVICE FOUND BY GATEWARE : " + device);
            ESPTouchController espDevice = (ESPTouchController) DeviceManager.getInstance().getController(device, true);
            reprovisionedDeviceReachable = true;
            checkIsReprovisioningComplete();
            return;
        } else {
            Log.w(this.getClass().getName(), "onScan() ESPTouch device found " + device);

            // Devices already in the database are still offered, because this check only logs.
            if (DevicesDbHelper.isDeviceExist(parentActivity.getDatabaseHelper(), device)) {
                Log.w(this.getClass().getName(), "onScan() ESPTouch device found already in database !! " + device);
                // continue anyway
            }

            // Without Wi-Fi parameters from the finder, no device can be listed. Devices without
            // provisioning info, or flagged to be ignored, are dropped, and the rest get the
            // parameters as provisioning credentials before they are added to the list.
            if (parentActivity.getEspTouchFinder().getWifiDiscoveryParametersJSON() != null) {
                ESPTouchController espDevice = (ESPTouchController) DeviceManager.getInstance().getController(device, true);
                if (espDevice.getProvisioningInfo() == null ) {
                    Log.e(this.getClass().getName(), "onScan() ESP device's ProvisioningInfo null => cannot be provisioned");
                    return;
                }
                if ( espDevice.shouldIgnoreDevice()) {
                    Log.e(this.getClass().getName(), "onScan() This is a MOCK ESP device => Ignore it");
                    return;
                }
                espDevice.setProvisioningCredentialsJSON(parentActivity.getEspTouchFinder().getWifiDiscoveryParametersJSON());
                results_list_adapter.add(device);
            } else {
                Log.e(this.getClass().getName(), "onScan() WifiDiscoveryParametersJSON is null => cannot be provisioned");
                return;
            }
        }
    }
}
