/*
 * Shows a wizard page of tappable product rows and hands the chosen model name to the hosting
 * DeviceWizardActivity. onCreateView inflates the layout and binds the four rows through
 * ButterKnife. onViewCreated then caches the activity, hides the activity's shared next button and
 * registers this fragment as click listener on each row. onClick matches the tapped row to a model
 * name and passes it to setupDIO1Product. A separate checkbox callback stores the inverse of its
 * state in the default shared preferences.
 */
package com.melmelio.smart.control.installwizard;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.model.devices.DIO1_Light_Color;
import com.melmelio.core.model.devices.DIO1_Light_White;
import com.melmelio.core.model.devices.DIO1_Plug;
import com.melmelio.smart.control.DeviceWizardActivity;
import com.melmelio.smart.control.R;

public class DiO1DeviceAddFragment extends Fragment implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Inflated in onCreateView; it must contain all four row ids bound below, or binding fails
     * when the view is created.
     */
    public static final int LAYOUT_ID = R.layout.wizard_add_dio1_device;
    /**
     * Set in onViewCreated by casting getActivity(), so the host must be a DeviceWizardActivity;
     * onClick relies on this being set first.
     */
    public DeviceWizardActivity mDeviceWizardActivity;
    /**
     * Belongs to the activity's layout, not this fragment's, so it is looked up through the
     * activity.
     */
    public Button mNext;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // Stores the negation: checking the box writes false under "pref_setup_wizard", unchecking
        // writes true; apply() writes asynchronously.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("pref_setup_wizard", !checked).apply();
    }

    @Override
    public void onClick(View view) {
        // Rows are matched by reference against the bound views; the QR code branch makes no
        // setupDIO1Product call.
        if (view == add_light_using_qr_code) {
            DiO1DeviceAddFragment.class.getName();
        } else if (view == add_light_dio1_color_color) {
            DiO1DeviceAddFragment.class.getName();
            // For example, tapping the color row passes DIO1_Light_Color.MODEL_NAME to the
            // activity.
            mDeviceWizardActivity.setupDIO1Product(DIO1_Light_Color.MODEL_NAME);
        } else if (view == add_light_dio1_color_white) {
            DiO1DeviceAddFragment.class.getName();
            mDeviceWizardActivity.setupDIO1Product(DIO1_Light_White.MODEL_NAME);
        } else if (view == add_plug_dio1) {
            DiO1DeviceAddFragment.class.getName();
            mDeviceWizardActivity.setupDIO1Product(DIO1_Plug.MODEL_NAME);
        }
    }

    /**
     * Assigned by ButterKnife.bind in onCreateView; the binding's unbind sets these row fields
     * back to null.
     */
    @BindView(R.id.add_light_using_qr_code)
    public LinearLayout add_light_using_qr_code;

    @BindView(R.id.add_light_dio1_color_color)
    public LinearLayout add_light_dio1_color_color;

    @BindView(R.id.add_light_dio1_color_white)
    public LinearLayout add_light_dio1_color_white;

    @BindView(R.id.add_plug_dio1)
    public LinearLayout add_plug_dio1;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LAYOUT_ID, container, false);
        // Must run before onViewCreated, which reads the bound row fields to attach listeners.
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mDeviceWizardActivity = (DeviceWizardActivity) getActivity();
        add_light_using_qr_code.setOnClickListener(this);
        mNext = (Button) mDeviceWizardActivity.findViewById(R.id.next);

        // Hidden while this page is shown; nothing in this fragment makes it visible again.
        mNext.setVisibility(View.GONE);

        add_light_using_qr_code.setOnClickListener(this);
        add_light_dio1_color_color.setOnClickListener(this);
        add_light_dio1_color_white.setOnClickListener(this);
        add_plug_dio1.setOnClickListener(this);
    }
}
