/*
 * Runs the wizard step that waits for a DIO1 product to appear in a BLE scan and reports bridge
 * pairing errors. onCreate caches the host activity, and onViewCreated disables the activity's
 * Next button and takes the DeviceScanner singleton. onResume registers for scan results and
 * restarts the scan, and onPause unregisters. A scan match copies the device's identity into the
 * activity and unlocks Next, while a pairing error started through pairWithDIOBridge shows its
 * message and unlocks Previous.
 */
package com.melmelio.smart.control.installwizard;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DIO1Controller;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.impl.DIOPairingListener;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.DeviceWizardActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.DeviceUtils;

public class DIO1PairingFragment extends Fragment implements DIOPairingListener, DeviceScanner.OnScanListener {

    public static int LAYOUT_ID = R.layout.wizard_dio1_provisioning;

    @BindView(R.id.connected_to_wifi)
    public FloatingActionButton connectedToWifiIndicator;
    @BindView(R.id.connecting_progress_bar)
    public ProgressBar connectingBar;
    @BindView(R.id.please_wait_for_connexion)
    public TextView pleaseWaitTextView;
    @BindView(R.id.step_label_text_view)
    public TextView stepLabelTextView;

    public DeviceScanner mScanner;
    public Button mNext;
    public Button mPrevious;
    public DeviceWizardActivity mDeviceWizardActivity;
    /**
     * Set by onPairingError, never cleared in this class, and read through hasErrorOccured.
     */
    public boolean errorOccured = false;

    public DIO1Controller dio1Controller;

    public boolean hasErrorOccured() {
        return errorOccured;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Assumes the activity's controller is a DIO1Controller, which pairWithDIOBridge uses.
        dio1Controller = (DIO1Controller) ((DeviceWizardActivity) getActivity()).getController();
        DeviceWizardActivity activity = (DeviceWizardActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceWizardActivity = (DeviceWizardActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT_ID, container, false);

        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        mScanner.registerOnScanListener(this);
        // mScanner is assigned in onViewCreated, which runs before onResume, so it is already set
        // here.
        mScanner.restartBLEScan();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Registered again in onResume.
        mScanner.unregisterOnScanListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // get the next and previous buttons
        mNext = (Button) mDeviceWizardActivity.findViewById(R.id.next);
        mNext.setEnabled(false);
        mPrevious = (Button) mDeviceWizardActivity.findViewById(R.id.previous);
        stepLabelTextView.setVisibility(View.VISIBLE);

        mScanner = DeviceScanner.getInstance();

    }

    public void pairWithDIOBridge() {
        // Passes this fragment as the listener, so the outcome arrives in onPairingError or
        // onPairingSuccess.
        dio1Controller.pairWithDIOBridge(this);
    }

    @Override
    public void onPairingError(final String errorMsg) {
        errorOccured = true;
        // The view changes are posted with runOnUiThread so that they run on the UI thread
        // whichever thread reports the error.
        mDeviceWizardActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(getClass().getName(), "onPairingError() errorMsg = " + errorMsg);
                connectingBar.setVisibility(View.GONE);
                mNext.setEnabled(false);
                mPrevious.setEnabled(true);
                // The step label is reused to show the error text in the error colour, and with
                // Next left off the user can only go back.
                stepLabelTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.error));
                stepLabelTextView.setText(errorMsg);
            }
        });
    }

    @Override
    public void onPairingSuccess() {
    }

    @Override
    public void onScanStarted(DeviceScanner scanner) {

    }

    @Override
    public void onScan(DeviceScanner scanner, Device device) {

        // Ignores anything that is not a DIO1 device or whose modelName differs from the wizard
        // device's. Each matching result, repeats included, overwrites uuid, version and
        // friendlyName.
        if (!device.isDIO1Device() || !device.modelName.equals(mDeviceWizardActivity.getDevice().modelName)) {
            return;
        } else {
            // The uuid is written both onto the wizard's device and into the activity's values
            // map, next to the firmware version and friendly name.
            mDeviceWizardActivity.getDevice().setUuid(device.getUUID());
            mDeviceWizardActivity.getValues().put("uuid", device.getUUID());
            mDeviceWizardActivity.getValues().put("version", device.getFirmwareVersion());
            mDeviceWizardActivity.getValues().put("friendlyName", DeviceUtils.getFriendlyName(device));
        }

        mDeviceWizardActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectingBar.setVisibility(View.GONE);
                connectedToWifiIndicator.setVisibility(View.VISIBLE);
                pleaseWaitTextView.setVisibility(View.GONE);
                stepLabelTextView.setText(getString(R.string.dio1_product_paired));
                stepLabelTextView.setVisibility(View.VISIBLE);
                // Next is enabled and Previous disabled, the reverse of the error case.
                mNext.setEnabled(true);
                mPrevious.setEnabled(false);
            }
        });
    }

    @Override
    public void onScanFinished(DeviceScanner scanner) {

    }
}
