/*
 * Shows a device's PIR settings as two on/off switches and three tappable rows, and keeps a local
 * PIRConfig in step with what the device reports. Device reads arrive through onRead, which stores
 * the config and pushes its flags into the switches. A tap on a switch edits that same config
 * object and writes it back to the device under the "pir_settings" name. Tapping a row opens a
 * PIRItemFragment dialog for one setting, and a config it saves comes back through
 * onPIRSettingsChange. Until a config has been read, each listener checks currentPIRConfig for
 * null, so rows only show an error and switches write nothing.
 */
package com.melmelio.smart.control.pir;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.PIRConfig;
import com.melmelio.smart.control.DeviceListenerFragment;
import com.melmelio.smart.control.DevicePIRControlActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;

public class PIRControlFragment extends DeviceListenerFragment implements View.OnClickListener, PIRItemFragment.PIRSettingsChangeListener {

    public static int LAYOUT_ID = R.layout.fragment_pir_main;

    public DeviceController deviceController;

    /**
     * Last config read from the device or saved by the item dialog, null until the first one
     * arrives; the switch listeners change this object in place, so whatever it holds is exactly
     * what the next write sends.
     */
    public PIRConfig currentPIRConfig;
    /**
     * Latest luminosity reading; a null reading leaves the previous value in place.
     */
    public Integer currentLuminosity;

    @BindView(R.id.luminosity_treshold_layout)
    public RelativeLayout luminosityTresholdLayout;

    @BindView(R.id.nightlight_mode_layout)
    public RelativeLayout nightlightModeLayout;
    @BindView(R.id.nightlight_mode_switch)
    public SwitchCompat nightlightModeActiveSwitch;

    @BindView(R.id.motion_sensor_mode_layout)
    public RelativeLayout motionSensorModeLayout;
    @BindView(R.id.motion_sensor_mode_switch)
    public SwitchCompat motionSensorModeActiveSwitch;

    /**
     * Handler bound to the thread that creates the fragment; anything queued on it is dropped in
     * onDestroyView.
     */
    public final Handler mHandler = new Handler();

    /**
     * Maps each flag to a switch: only a value of exactly 1 checks it, and any other value
     * unchecks it. Because the checked-change listeners are already attached, a switch that
     * actually flips here also rewrites its flag in currentPIRConfig, so a stored 2 becomes 0 if
     * the switch goes from checked to unchecked, but stays 2 if it was already unchecked.
     */
    private void updateGUI(PIRConfig pirConfig) {

        if (pirConfig.nightLightEnabled == 1) {
            nightlightModeActiveSwitch.setChecked(true);
        } else {
            nightlightModeActiveSwitch.setChecked(false);
        }

        if (pirConfig.motionSensorEnabled == 1) {
            motionSensorModeActiveSwitch.setChecked(true);
        } else {
            motionSensorModeActiveSwitch.setChecked(false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The cast that follows requires the host activity to be DevicePIRControlActivity; any
        // other host throws ClassCastException.
        super.onActivityCreated(savedInstanceState);

        // Retrieve Device Controller Reference
        deviceController = ((DevicePIRControlActivity) getActivity()).getDeviceController();

        // Listen for user changing nightlight mode active status
        nightlightModeActiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Fires on every change of checked state, including the setChecked calls in
                // updateGUI, so it only updates the local copy and never writes to the device.
                if (currentPIRConfig != null) {
                    currentPIRConfig.nightLightEnabled = (isChecked ? 1 : 0);
                }
            }
        });
        // A tap toggles the switch before this runs, so the checked-change listener has already
        // fired and isChecked holds the new state; only taps reach the device, not programmatic
        // setChecked calls.
        nightlightModeActiveSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPIRConfig != null) {
                    boolean isChecked = ((SwitchCompat)v).isChecked();
                    currentPIRConfig.nightLightEnabled = (isChecked ? 1 : 0);
                    // Update device
                    deviceController.write("pir_settings", currentPIRConfig);
                }
            }
        });

        // Listen for user changing motion sensor mode active status
        motionSensorModeActiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same split as the nightlight switch: a local update on every state change, and a
                // device write only on a user tap below.
                if (currentPIRConfig != null) {
                    currentPIRConfig.motionSensorEnabled = (isChecked ? 1 : 0);
                }
            }

        });
        motionSensorModeActiveSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPIRConfig != null) {
                    boolean isChecked = ((SwitchCompat)v).isChecked();
                    currentPIRConfig.motionSensorEnabled = (isChecked ? 1 : 0);
                    // Update device
                    deviceController.write("pir_settings", currentPIRConfig);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == luminosityTresholdLayout) {
            if (currentPIRConfig != null) {
                // The type string picks which setting the dialog edits; it is shown through the
                // child fragment manager without a tag.
                PIRItemFragment pirItemFragment = PIRItemFragment.instantiate("type_luminosity_threshold");
                pirItemFragment.show(getChildFragmentManager(), null);
            } else {
                // With no config read yet there is nothing to edit, so the dialog is not opened
                // and the user gets a short toast instead.
                Log.e(PIRControlFragment.class.getName(), "PIR config unknown");
                Toast.makeText(getContext(), "PIR config unknown", Toast.LENGTH_SHORT).show();
            }
        } else if (v == nightlightModeLayout) {
            if (currentPIRConfig != null) {
                PIRItemFragment pirItemFragment = PIRItemFragment.instantiate("type_nightlight");
                pirItemFragment.show(getChildFragmentManager(), null);
            } else {
                Log.e(PIRControlFragment.class.getName(), "PIR config unknown");
                Toast.makeText(getContext(), "PIR config unknown", Toast.LENGTH_SHORT).show();
            }
        } else if (v == motionSensorModeLayout) {
            if (currentPIRConfig != null) {
                PIRItemFragment pirItemFragment = PIRItemFragment.instantiate("type_motion_sensor");
                pirItemFragment.show(getChildFragmentManager(), null);
            } else {
                Log.e(PIRControlFragment.class.getName(), "PIR config unknown");
                Toast.makeText(getContext(), "PIR config unknown", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binding must come before the listeners below, because the layout fields stay null until
        // ButterKnife.bind fills them.
        View root = inflater.inflate(LAYOUT_ID, container, false);
        ButterKnife.bind(this, root);

        // All three rows share this fragment's onClick, which tells them apart by view identity.
        luminosityTresholdLayout.setOnClickListener(this);
        nightlightModeLayout.setOnClickListener(this);
        motionSensorModeLayout.setOnClickListener(this);

        return root;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A null token removes every pending callback and message, so nothing posted to mHandler
        // runs after the views are gone.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onConnected(DeviceController deviceController) {

    }

    @Override
    public void onRead(DeviceController device, String name, Object... values) {
        // Names other than the two below are ignored. Both cases read only values[0], so they
        // expect at least one value, and a null first value keeps the previous state.
        switch (name) {
            case "pir_settings":
                PIRConfig pirConfig = (PIRConfig) values[0];
                if (pirConfig != null) {
                    currentPIRConfig = pirConfig;
                    // updateGUI gets the stored object itself, so the checked listeners that fire
                    // while it runs edit the same config a later switch tap writes.
                    updateGUI(currentPIRConfig);
                }
                break;

            case "pir_current_luminosity":
                Integer luminosity =(Integer) values[0];
                if (luminosity != null) {
                    currentLuminosity = luminosity;
                }
                break;
        }
    }

    @Override
    public void onMtuChanged(int mtu, int status) {

    }

    @Override
    public void onPIRSettingsChange(PIRConfig pirConfig) {
        // This is called by the item dialog with the config it saved, which the next switch tap
        // writes.
        currentPIRConfig = pirConfig;
        // Assigning before this call matters: the switch listeners write into currentPIRConfig, so
        // they must already see the new object rather than the old one.
        updateGUI(pirConfig);
    }
}
