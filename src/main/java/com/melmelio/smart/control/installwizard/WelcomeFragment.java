/*
 * Shows the wizard's opening page: a title for the device being set up and a check box tied to the
 * "pref_setup_wizard" preference. The check box always shows the opposite of that preference. Its
 * default is true, so the box starts unchecked, and every toggle writes the inverted value back.
 */
package com.melmelio.smart.control.installwizard;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melmelio.core.model.Device;
import com.melmelio.smart.control.DeviceWizardActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.util.DeviceUtils;

public class WelcomeFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
    public static int LAYOUT_ID = R.layout.wizard_welcome;
    public TextView mTitle;
    public CheckBox mCheckBox;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Device device = ((DeviceWizardActivity) getActivity()).getDevice();
        String boxName = ((DeviceWizardActivity) getActivity()).getControllerModelName();
        // Three controller model names get fixed titles. Any other model uses the commercial name
        // of the activity's device. boxName must not be null.
        mTitle.setText(boxName.equals("RCUm") ? getContext().getString(R.string.remote_control_commercial) :
                boxName.equals("SCH-D") ? getContext().getString(R.string.schneider_dimmer_commercial)
                        : boxName.equals("SMS-M") ? getContext().getString(R.string.smart_pebble) :
                        DeviceUtils.getCommercialName(device));

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mCheckBox.setChecked(!sp.getBoolean("pref_setup_wizard", true));
        // The listener is added after the initial setChecked, so showing the stored value does not
        // write it back.
        mCheckBox.setOnCheckedChangeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LAYOUT_ID, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mTitle = (TextView) view.findViewById(R.id.title);
        mCheckBox = (CheckBox) view.findViewById(R.id.check_box);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Writes asynchronously with apply(). Checking the box stores false and unchecking it
        // stores true.
        sp.edit().putBoolean("pref_setup_wizard", !isChecked).apply();
    }
}
