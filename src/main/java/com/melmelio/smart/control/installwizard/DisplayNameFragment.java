/*
 * Edits the display name a device will get in the wizard. onActivityCreated fills the field from
 * the activity's ContentValues, shows the device's friendly name as a hint and enables or disables
 * editing by device type. afterTextChanged writes each edit back under "displayName", falling back
 * to the hint when the field is empty. onDestroyView removes the listener.
 */
package com.melmelio.smart.control.installwizard;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.model.Device;
import com.melmelio.smart.control.DeviceWizardActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.util.DeviceUtils;

public class DisplayNameFragment extends Fragment implements TextWatcher {
    public static int LAYOUT_ID = R.layout.wizard_display_name;
    @BindView(R.id.display_name_text_view)
    public EditText mDisplayName;

    @Override
    public void afterTextChanged(Editable editable) {
        // The edit goes into the ContentValues the activity returns; nothing is handed back.
        ContentValues values = ((DeviceWizardActivity) getActivity()).getValues();
        String displayName = mDisplayName.getText().toString();
        // An empty field stores the hint, so clearing the text stores the friendly name instead of
        // "".
        if (displayName.isEmpty()) {
            displayName = mDisplayName.getHint().toString();
        }
        values.put("displayName", displayName);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        DeviceWizardActivity activity = (DeviceWizardActivity) getActivity();
        Device device = activity.getDevice();
        ContentValues values = activity.getValues();
        mDisplayName.setHint(DeviceUtils.getFriendlyName(device));
        // The listener is attached only after this initial fill, so filling the field does not
        // trigger afterTextChanged.
        mDisplayName.append(values.getAsString("displayName"));
        mDisplayName.addTextChangedListener(this);
        // Devices that match neither branch keep the field's current enabled state.
        if (device.isBluefiDevice()
                || device.isWifiESPDevice() || device.isDIO1Device()) {
            // Display name stays editable for these devices
            mDisplayName.setEnabled(true);
        } else if (com.melmelio.core.util.DeviceUtils.isGatewareDevice(device)) {
            // Display name of gateware devices cannot be edited
            mDisplayName.setEnabled(false);
        }

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT_ID, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with addTextChangedListener in onActivityCreated.
        mDisplayName.removeTextChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }
}
