/*
 * Wizard step where the user enters the password for a Wi-Fi network chosen earlier. It shows that
 * network's SSID and passes the typed password to the activity's controller, which is cast to
 * BluefiController. updateWifiNameTextView() refreshes the SSID and refills the field from a value
 * stored under that SSID in the activity's preferences. Other code reads the result through
 * getPwdValue() and getTargetWifiSSID(). Of the provisioning callbacks, only an error has an
 * effect: it disables Next.
 */
package com.melmelio.smart.control.installwizard;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.ESPTouchFinder;
import com.melmelio.core.impl.WifiProvisioningListener;
import com.melmelio.core.util.StringUtils;
import com.melmelio.smart.control.DeviceWizardActivity;
import com.melmelio.smart.control.R;

public class WifiPasswordFragment extends Fragment implements TextWatcher, WifiProvisioningListener {

    public static int LAYOUT_ID = R.layout.wizard_wifi_password;
    @BindView(R.id.wifi_password)
    public EditText mWifiPassword;
    @BindView(R.id.selected_wifi_network)
    public TextView selectedWifiNetworkSSIDTextView;
    public Button mNext;
    public DeviceWizardActivity mDeviceWizardActivity;
    public WifiProvisioningFragment provisioningFragment;
    public BluefiController bluefiController;

    public WifiProvisioningFragment getProvisioningFragment() {
        return provisioningFragment;
    }

    public void setProvisioningFragment(WifiProvisioningFragment provisioningFragment) {
        this.provisioningFragment = provisioningFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Needs onCreateView to have bound the views first. The cast fails if the activity's
        // controller is not a BluefiController.
        bluefiController = (BluefiController) (((DeviceWizardActivity) getActivity()).getController());
        mWifiPassword.addTextChangedListener(this);
        // Passes only the text present when the step is created; the text watcher methods below do
        // nothing, so later typing is not sent here.
        bluefiController.setUserEnteredPasswordSSID(mWifiPassword.getText().toString());

        selectedWifiNetworkSSIDTextView.setText(bluefiController.getSelectedWifiNetworkSSID());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDeviceWizardActivity = (DeviceWizardActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT_ID, container, false);
        // Fills the @BindView fields from the inflated view before onViewCreated and
        // onActivityCreated use them.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mWifiPassword.removeTextChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Next is enabled whenever this step's view is created, whatever the field holds; a
        // provisioning error is the only thing here that disables it.
        mNext = (Button) mDeviceWizardActivity.findViewById(R.id.next);
        mNext.setEnabled(true);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public void updateWifiNameTextView() {
        String wifiNetworkName = bluefiController.getSelectedWifiNetworkSSID();
        selectedWifiNetworkSSIDTextView.setText(wifiNetworkName);
        SharedPreferences preferences = mDeviceWizardActivity.getPreferences();
        // The stored value is looked up by SSID and decoded with StringUtils.decode before it is
        // shown; if nothing is stored under the SSID, the empty default string is decoded.
        String password = StringUtils.decode(preferences.getString(wifiNetworkName, ""));
        mWifiPassword.setText(password);
    }

    public String getPwdValue() {
        return mWifiPassword.getText().toString();
    }

    /**
     * Reads the SSID from the label, so it returns whatever was last shown there, not a fresh
     * value from the controller.
     */
    public String getTargetWifiSSID() {
        return selectedWifiNetworkSSIDTextView.getText().toString();
    }

    @Override
    public void onWifiNetworkInfosRequested() {

    }

    @Override
    public void discoveryStarted() {

    }

    @Override
    public void discoveryStopped(ESPTouchFinder.DISCOVERY_STATUS status, String errorMsg) {

    }

    @Override
    public void onCurrentStepUpdate(final int msg) {
        // Posts to the UI thread, as the controller may call back from another thread; the posted
        // task does nothing.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    @Override
    public void onConnectionToWifiNetwork(String networkName, String deviceMAC) {

    }

    @Override
    public void initRescueMode(String deviceSSID, String deviceMAC) {

    }

    @Override
    public void onStopScanningWifiAPS() {

    }

    @Override
    public void onWifiListUpdated() {

    }

    @Override
    public void onDeviceReachable() {

    }

    @Override
    public void onWifiProvisioningError(final String errorMsg) {
        // Switches to the UI thread before touching mNext, because this callback may arrive off
        // the main thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(getClass().getName(), "onWifiProvisioningError() errorMsg = " + errorMsg);
                mNext.setEnabled(false);
            }
        });
    }
}
