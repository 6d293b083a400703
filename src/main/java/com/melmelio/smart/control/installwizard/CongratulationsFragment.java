/*
 * Shows the install wizard's final screen. onCreateView inflates the congratulations layout and
 * binds congratulations_text through ButterKnife. onViewCreated then reads the device from the
 * hosting DeviceWizardActivity and picks the message, so the host must be a DeviceWizardActivity
 * or the cast fails.
 */
package com.melmelio.smart.control.installwizard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.model.Device;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.smart.control.DeviceWizardActivity;
import com.melmelio.smart.control.R;

public class CongratulationsFragment extends Fragment {

    public static final int LAYOUT_ID = R.layout.wizard_congratulations;
    @BindView(R.id.congratulations_text)
    public TextView congratulations_text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT_ID, container, false);

        ButterKnife.bind(this, view);

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Device device = ((DeviceWizardActivity) getActivity()).getDevice();

        // Devices that DeviceUtils.isSwitch accepts get the controller message, and all other
        // devices get the device message.
        if (DeviceUtils.isSwitch(device)) {
            congratulations_text.setText(getString(R.string.wizard_congratulations_controller));
        } else {
            congratulations_text.setText(getString(R.string.wizard_congratulations_device));
        }

    }
}
