/*
 * Runs the install wizard step that confirms a device is reachable and, where it can, lets the
 * user toggle its power. onCreate caches the host activity, onViewCreated looks up the views, and
 * onActivityCreated runs after both to choose which widgets to show by device kind. For devices
 * with power_state, switches, sensors and actuators it registers bluetoothConnectionListener,
 * which reveals a button on connection and mirrors power_state reads into the drawable level.
 * Tapping the power button flips that level and writes it back.
 */
package com.melmelio.smart.control.installwizard;

import app.feature.CommonHelper;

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

import com.melmelio.core.DIO1Controller;
import com.melmelio.core.DeviceController;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.smart.control.DeviceWizardActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SimpleDeviceListener;

public class ConnexionStateFragment extends Fragment implements View.OnClickListener {

    public static int LAYOUT_ID = R.layout.wizard_power_state;

    public DeviceController mController;
    public DeviceWizardActivity mDeviceWizardActivity;

    public TextView mTitle;
    public TextView mSummary;
    public FloatingActionButton mPowerState;
    public FloatingActionButton connexionState;
    public ProgressBar mProgressBar;
    public Button mNext;

    /**
     * onActivityCreated's third branch registers this listener and onDestroyView unregisters it,
     * and both must test the same condition.
     */
    public final DeviceController.DeviceListener bluetoothConnectionListener = new SimpleDeviceListener() {
        @Override
        public void onConnected(DeviceController controller) {
            mProgressBar.setVisibility(View.GONE);

            // Bluefi devices get the connected indicator in place of the power button. Other
            // devices show the button and request power_state only if they list that property;
            // onRead handles the answer.
            if (mController.getDevice().isBluefiDevice()) {
                mPowerState.setVisibility(View.GONE);
                connexionState.setVisibility(View.VISIBLE);
            } else {
                mPowerState.setVisibility(View.VISIBLE);
                if (mController.getDevice().getProperties().contains("power_state"))
                    controller.read("power_state");
            }
        }

        @Override
        public void onRead(DeviceController controller, String ref, Object... args) {
            if ("power_state".equals(ref)) {
                // The first argument is cast to Integer, so a power_state read must deliver an
                // Integer, and its value becomes the drawable level that onClick toggles.
                final int value = (Integer) args[0];
                mPowerState.getDrawable().setLevel(value);
            }
        }
    };

    public ConnexionStateFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LAYOUT_ID, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Device device = ((DeviceWizardActivity) getActivity()).getDevice();
        mController = ((DeviceWizardActivity) getActivity()).getController();

        // RCU devices are titled with the remote control string plus " Mesh". Other devices use
        // the commercial name from the app's own DeviceUtils, not the imported core one.
        String title = DeviceUtils.isRCUDevice(device) ? getString(R.string.remote_control) + " Mesh" : com.melmelio.smart.control.util.DeviceUtils.getCommercialName(device);
        mTitle.setText(getString(R.string.wizard_welcome_format, title));
        // Switches get a disabled connected icon and other devices get a clickable power icon
        // wired to onClick; the branches below may still hide the button.
        if (DeviceUtils.isSwitch(device)) {
            mPowerState.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_connected));
            mPowerState.setEnabled(false);
        } else {
            mPowerState.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_power_state));
            mPowerState.setEnabled(true);
            mPowerState.setOnClickListener(this);
        }

        // The branches are checked in order, so a device passing isWifiESPDevice takes this one
        // even if it has power_state. Only the third branch listens for connection events.
        if (mController.getDevice().isWifiESPDevice()) {
            mSummary.setVisibility(View.VISIBLE);
            mPowerState.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            connexionState.setVisibility(View.VISIBLE);
            mSummary.setText(getString(R.string.wizard_power_state_no_button));

        } else if (mController.getDevice().isDIO1Device()) {
            // The cast assumes that a device passing isDIO1Device is driven by a DIO1Controller. A
            // switchable gateware shows the power button; otherwise, a null gateware included,
            // only the connected indicator appears.
            GatewareController gatewareController = ((DIO1Controller) mController).getGatewareController();
            if (gatewareController != null && gatewareController.isSwitchable()) {
                mSummary.setVisibility(View.VISIBLE);
                mPowerState.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                connexionState.setVisibility(View.GONE);
                mSummary.setText(getString(R.string.wizard_power_state_no_button));
            } else {
                connexionState.setVisibility(View.VISIBLE);
                mSummary.setVisibility(View.GONE);
                mPowerState.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
            }
        } else if (CommonHelper.controllerHasProperty(mController, "power_state") ||
                DeviceUtils.isSwitch(mController.getDevice()) ||
                mController.getDevice().isSensor() ||
                mController.getDevice().isActuator()) {
            mSummary.setVisibility(View.VISIBLE);
            mPowerState.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);

            // The listener is registered before isConnected is checked, and onConnected is invoked
            // directly when the link already exists, because that event would otherwise have
            // passed unseen.
            mController.registerDeviceListener(bluetoothConnectionListener);
            if (mController.isConnected()) bluetoothConnectionListener.onConnected(mController);

            // Sensors replace the summary with the no-button message.
            if (mController.getDevice().isSensor()) {
                mSummary.setText(getString(R.string.wizard_power_state_no_button));
            }
        } else {
            mSummary.setVisibility(View.GONE);
            mPowerState.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceWizardActivity = (DeviceWizardActivity) getActivity();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregisters only for devices with power_state, switches, sensors or actuators.
        if (CommonHelper.controllerHasProperty(mController, "power_state") || DeviceUtils.isSwitch(mController.getDevice()) ||
                mController.getDevice().isSensor() || mController.getDevice().isActuator()) {
            mController.unregisterDeviceListener(bluetoothConnectionListener);
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        mTitle = (TextView) view.findViewById(R.id.title);
        mSummary = (TextView) view.findViewById(R.id.summary);
        mPowerState = (FloatingActionButton) view.findViewById(R.id.power_state);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        connexionState = (FloatingActionButton) view.findViewById(R.id.connexion_ok);
        mNext = (Button) mDeviceWizardActivity.findViewById(R.id.next);
    }

    @Override
    public void onClick(View view) {
        // Any nonzero level becomes 0 and a level of 0 becomes 1. The new level shows at once and
        // is then written as power_state.
        int value = (mPowerState.getDrawable().getLevel() == 0 ? 1 : 0);
        mPowerState.getDrawable().setLevel(value);
        mController.write("power_state", value);
    }
}
