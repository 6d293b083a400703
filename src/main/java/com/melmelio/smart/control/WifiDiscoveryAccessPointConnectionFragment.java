/*
 * Handles the wait for the phone to join a device's WiFi access point during discovery. In
 * onResume, manual SSID mode or a current SSID recognized as a device access point hides the
 * discovering layout and shows the continue button. When the SSID is recognized, it is first
 * recorded as the activity's target access point. Otherwise the fragment only sets the activity's
 * isWaitingForConnectionToAwoxAccessPoint flag. Continue hands control back to the activity
 * through startProvisioningAccessPoint. The settings link opens system WiFi settings so the user
 * can switch networks.
 */
package com.melmelio.smart.control;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.melmelio.core.util.InternetUtils;

public class WifiDiscoveryAccessPointConnectionFragment extends Fragment {

    @BindView(R.id.change_wifi_aps)
    public TextView change_wifi_aps;

    @BindView(R.id.select_awox_access_point_image_view)
    public ImageView select_awox_access_point_image_view;

    @BindView(R.id.wifi_access_point_continue)
    public Button wifi_discovery_continue;

    @BindView(R.id.discovering_access_point_layout)
    public LinearLayout discovering_access_point_layout;

    /**
     * Assigned in onCreate by casting the host; hosting this fragment in any other activity throws
     * ClassCastException.
     */
    public WifiDiscoveryActivity parentActivity;

    private Unbinder unbinder;

    @OnClick(R.id.wifi_access_point_continue)
    public void continueProvisioning() {
        parentActivity.startProvisioningAccessPoint();
    }

    /**
     * The bound views are null before onCreateView and after onDestroyView unbinds them, so a call
     * outside the view's lifetime returns without effect.
     */
    public void onConnectionToAwoxAccessPoint() {
        if (discovering_access_point_layout == null) {
            return;
        }
        discovering_access_point_layout.setVisibility(View.GONE);
        wifi_discovery_continue.setVisibility(View.VISIBLE);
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

        // The Unbinder is kept so onDestroyView can clear the view fields and click listeners.
        unbinder = ButterKnife.bind(this, result);

        Bundle args = getArguments();

        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared after use because unbinding the same binding twice throws IllegalStateException.
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        final WifiManager wifiManager = ((WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        // getSSID returns the name wrapped in double quotes when it is valid UTF-8, so the quotes
        // are removed before comparing.
        String ssid = InternetUtils.removeQuote(wifiManager.getConnectionInfo().getSSID());

        if (parentActivity.isUseManualSSIDInput()) {
            onConnectionToAwoxAccessPoint();
        } else if (InternetUtils.isAwoxDeviceAccessPoint(ssid)) {
            parentActivity.setTargetAwoxAccessPoint(ssid);
            onConnectionToAwoxAccessPoint();
        } else {
            // No matching access point yet, so the button stays hidden and the activity is flagged
            // as waiting.
            parentActivity.isWaitingForConnectionToAwoxAccessPoint = true;
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.change_wifi_aps)
    public void openWifiSettings() {
        // FLAG_ACTIVITY_NEW_TASK opens the system settings screen in its own task.
        Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public static int LAYOUT_ID = R.layout.fragment_wifi_discovery_select_access_point;

}
