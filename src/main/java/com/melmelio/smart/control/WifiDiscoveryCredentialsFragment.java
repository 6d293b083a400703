/*
 * Collects the WiFi network name and password that discovery will use. onResume picks one of three
 * layouts: manual SSID entry, a blocked form when the phone has no usable network, or the target
 * SSID with its stored password prefilled. Continue stores the encoded password under the SSID in
 * the activity preferences and starts an internet check. The check answers through hasInternet,
 * which either shows an error or passes the typed password to the activity's continueDiscovery.
 * The fragment and its host share state through parentActivity's target SSID, preferences and mode
 * flags.
 */
package com.melmelio.smart.control;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melmelio.core.util.InternetUtils;
import com.melmelio.core.util.StringUtils;
import com.melmelio.smart.control.common.Log;

public class WifiDiscoveryCredentialsFragment extends Fragment implements InternetUtils.InternetAccessListener {

    @BindView(R.id.wifi_discovery_continue)
    public Button wifi_discovery_continue;
    @BindView(R.id.manually_typed_ssid)
    public TextView manually_typed_ssid;
    @BindView(R.id.selected_wifi_network)
    public TextView selected_wifi_network;
    @BindView(R.id.change_wifi_aps)
    public TextView change_wifi_aps;
    @BindView(R.id.wifi_password)
    public EditText wifi_password;
    @BindView(R.id.info_message)
    public TextView info_message;
    @BindView(R.id.no_internet_message)
    public TextView no_internet_message;
    @BindView(R.id.wifi_place_device_near_router)
    public TextView wifi_place_device_near_router;
    @BindView(R.id.progress_spinner)
    public ProgressBar progress_spinner;
    @BindView(R.id.discovering_access_point_layout)
    public LinearLayout discovering_access_point_layout;
    @BindView(R.id.checking_internet_access)
    public TextView checking_internet_access;

    /**
     * Assigned in onCreate by casting the host activity; every step of this fragment reads its
     * mode and SSID from it.
     */
    public WifiDiscoveryActivity parentActivity;
    /**
     * In manual mode an empty SSID is logged and the method returns with no visible message;
     * otherwise the typed SSID becomes the activity's target. The password is saved before the
     * internet check, so it is kept even if the check fails. For example, SSID "Home" with
     * password "abc" stores StringUtils.encode("abc") under key "Home".
     */
    @OnClick(R.id.wifi_discovery_continue)
    public void continueDiscovery() {
        /*
         * Save the encoded WiFi password for further settings
         */
        if (parentActivity.isUseManualSSIDInput()) {

            String manuallyTypedSSID = manually_typed_ssid.getText().toString();

            if (manuallyTypedSSID.equals("")) {
                Log.e(WifiDiscoveryCredentialsFragment.class.getName(), "continueDiscovery() manuallyTypedPassword is empty");
                return;
            } else {
                parentActivity.setTargetWifiSSID(manuallyTypedSSID);
            }
        }

        String wifiPassword = StringUtils.encode(wifi_password.getText().toString());

        parentActivity.getPreferences().edit().putString(parentActivity.getTargetWifiSSID(), wifiPassword).apply();

        InternetUtils.isInternetAccessWorking(parentActivity, this);

        // The spinner and status text stay visible until hasInternet hides them.
        checking_internet_access.setVisibility(View.VISIBLE);
        progress_spinner.setVisibility(View.VISIBLE);
        no_internet_message.setText("");
    }

    /**
     * Reads the password field again at callback time rather than reusing the saved value. The
     * spinner is hidden before the attach check. The result is applied on the UI thread only while
     * an activity is attached: no access shows a message, and otherwise discovery continues.
     */
    @Override
    public void hasInternet(final Boolean hasInternetAccess) {
        final String passwordAsString = wifi_password.getText().toString();

        progress_spinner.setVisibility(View.GONE);
        checking_internet_access.setVisibility(View.GONE);

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!hasInternetAccess) {
                        no_internet_message.setText(R.string.wifi_network_no_internet_access);
                    } else {
                        parentActivity.continueDiscovery(passwordAsString);
                    }
                }
            });
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parentActivity = (WifiDiscoveryActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View result = inflater.inflate(LAYOUT_ID, container, false);

        ButterKnife.bind(this, result);

        Bundle args = getArguments();

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A null context means the fragment is detached, so the views are left untouched.
        if (getContext() == null) {
            return;
        } else {
            no_internet_message.setText("");
            progress_spinner.setVisibility(View.GONE);
            checking_internet_access.setVisibility(View.GONE);
        }

        // The hint about placing the device near the router has a separate wording in access point
        // mode.
        if (parentActivity.isWifiAccessPointMode()) {
            wifi_place_device_near_router.setText(R.string.wifi_place_device_near_router_access_point);
        } else {
            wifi_place_device_near_router.setText(R.string.wifi_place_device_near_router);
        }

        if (parentActivity.isUseManualSSIDInput()) {
            info_message.setText("");
            wifi_password.setText("");

            // display SSID manual input and deactivate wifi networks
            manually_typed_ssid.setVisibility(View.VISIBLE);
            selected_wifi_network.setVisibility(View.GONE);
            change_wifi_aps.setVisibility(View.GONE);

            wifi_password.setEnabled(true);
            wifi_discovery_continue.setEnabled(true);
        } else if (parentActivity.getCurrentWifiSSID() == null
                || InternetUtils.isAwoxDeviceAccessPoint(parentActivity.getCurrentWifiSSID())
                || "unknown ssid".equals(parentActivity.getCurrentWifiSSID())) {

            info_message.setTextColor(getResources().getColor(R.color.red));
            info_message.setText(R.string.wifi_must_be_wifi_connected);

            manually_typed_ssid.setVisibility(View.GONE);
            selected_wifi_network.setVisibility(View.VISIBLE);
            selected_wifi_network.setText("");
            wifi_password.setText("");

            wifi_password.setEnabled(false);
            wifi_discovery_continue.setEnabled(false);
        } else {
            info_message.setText("");

            // activate / hide fields
            manually_typed_ssid.setVisibility(View.GONE);
            selected_wifi_network.setVisibility(View.VISIBLE);
            selected_wifi_network.setText(parentActivity.getTargetWifiSSID());
            selected_wifi_network.setTextColor(getResources().getColor(R.color.white));

            wifi_password.setEnabled(true);
            wifi_discovery_continue.setEnabled(true);

            // Missing entries default to an empty string, which leaves the field blank; a
            // non-empty stored password moves focus to the continue button so the user can proceed
            // directly.
            String wifiPassword = StringUtils.decode(parentActivity.getPreferences().getString(parentActivity.getTargetWifiSSID(), ""));

            wifi_password.setText(wifiPassword);

            if (!"".equals(wifiPassword)) {
                wifi_discovery_continue.setFocusable(true);
                wifi_discovery_continue.setFocusableInTouchMode(true);
                wifi_discovery_continue.requestFocus();
            }

        }

    }

    @SuppressWarnings("unused")
    @OnClick(R.id.change_wifi_aps)
    public void openWifiSettings() {
        // FLAG_ACTIVITY_NEW_TASK opens the system WiFi settings in its own task; after returning,
        // onResume rebuilds the form from the activity's current SSID.
        Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public static int LAYOUT_ID = R.layout.fragment_wifi_discovery_credentials;


}
