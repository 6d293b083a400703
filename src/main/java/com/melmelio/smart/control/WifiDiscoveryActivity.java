/*
 * Holds the state that the discovery fragments share while a Wi-Fi device is set up: the target
 * home network SSID, its password, the device access point the phone joined, the UUID of a device
 * being re-provisioned, and the success and error flags. Fragments move the flow on by calling
 * continueDiscovery, restartWifiDiscovery, prepareWifiAccessPointMode or
 * startProvisioningAccessPoint, and each of these swaps mFragment before any work starts.
 * Callbacks from the finder arrive here and are forwarded only to the results fragment currently
 * shown, matched by its class.
 */
package com.melmelio.smart.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.impl.ESPTouchFinder;
import com.melmelio.core.impl.WifiProvisioningListener;
import com.melmelio.core.util.InternetUtils;
import com.parse.ParseUser;

import butterknife.ButterKnife;

/**
 * Finds Wi-Fi devices and puts them on the home network, one step per fragment in
 * fragment_container: instructions (WifiDiscoveryFragment), the home network password
 * (WifiDiscoveryCredentialsFragment), then either the ESPTouch results (WifiDiscoveryResultsFragment)
 * or, in access point mode, joining the device's access point
 * (WifiDiscoveryAccessPointConnectionFragment) and its results
 * (WifiDiscoveryResultsAccessPointFragment). With INTENT_PARAM_DEVICE_UUID it re-provisions that
 * device. The ESPTouchFinder's callbacks are passed to the fragment shown.
 */
public class WifiDiscoveryActivity extends ToolbarActivity implements WifiProvisioningListener {

    /**
     * Intent extra key. A non-null value becomes mDeviceUUIDToReprovision and switches both the
     * discovery and the provisioning calls to re-provisioning.
     */
    public static String INTENT_PARAM_DEVICE_UUID = "device_uuid";

    public enum HelpPage {DISCOVERY_MODE, ACCESS_POINT_MODE}

    public FrameLayout root_layout;
    public RelativeLayout fragment_container;
    /**
     * Raised while the user is expected to join the device's access point. onResume clears it on
     * success, so the connection callback fires at most once per wait.
     */
    public boolean isWaitingForConnectionToAwoxAccessPoint = false;

    /**
     * Created in onCreate and cancelled in onDestroy, so a discovery does not run on after the
     * activity is gone.
     */
    public ESPTouchFinder mEspTouchFinder;
    /**
     * The fragment last passed to showFragment; the finder callbacks check its class to decide
     * which fragment receives them.
     */
    public Fragment mFragment;
    /**
     * Picks the branch taken in continueDiscovery and the help page the menu shows;
     * prepareWifiAccessPointMode switches it on.
     */
    public boolean mWifiAccessPointMode = false;
    public boolean mUseManualSSIDInput = false;
    public boolean mHelpMenuVisible = true;
    /**
     * Both flags are reset at the start of each discovery or provisioning run, so a result from an
     * earlier attempt is not carried over.
     */
    public boolean mSuccessOccured = false;
    public boolean mErrorOccured = false;
    public String mTargetWifiSSID;
    public String mTargetAwoxAccessPoint;
    public String mWifiPassword;
    public String mDeviceUUIDToReprovision;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_wifi_discovery);
    }

    @Override
    public String[] onRegisterScanner() {
        return new String[]{GATEWARE_SCANNER};
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        // Null for a new device; when non-null, the re-provision flag passed to the finder is
        // true.
        mDeviceUUIDToReprovision = getIntent().getStringExtra(INTENT_PARAM_DEVICE_UUID);
        mEspTouchFinder = new ESPTouchFinder(this);
        // The target network defaults to the one the phone is on now; setTargetWifiSSID can
        // replace it later.
        mTargetWifiSSID = getCurrentWifiSSID();
        showFragment(new WifiDiscoveryFragment());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the Wi-Fi settings: the phone may now be on the device's access point.
        String ssid = getCurrentWifiSSID();
        // All three checks are needed: the flag shows the user was sent to join, the SSID shows
        // the network is a device access point, and the fragment check shows the access point step
        // is still on screen. Without them, an ordinary resume would be taken for a connection.
        if (isWaitingForConnectionToAwoxAccessPoint && InternetUtils.isAwoxDeviceAccessPoint(ssid)
                && mFragment instanceof WifiDiscoveryAccessPointConnectionFragment) {
            isWaitingForConnectionToAwoxAccessPoint = false;
            // The access point is recorded before the fragment is told, because
            // startProvisioningAccessPoint later passes this target access point to the finder.
            setTargetAwoxAccessPoint(ssid);
            ((WifiDiscoveryAccessPointConnectionFragment) mFragment).onConnectionToAwoxAccessPoint();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any running discovery or provisioning so the finder no longer calls back into this
        // destroyed activity.
        mEspTouchFinder.cancelDiscovery();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_scanner_help, menu);
        // Runs again after setHelpMenuVisible invalidates the menu, so the help item follows the
        // latest flag.
        menu.findItem(R.id.help).setVisible(mHelpMenuVisible);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.help) {
            // The page follows the current mode, so one menu item explains whichever flow is
            // active.
            showHelp(mWifiAccessPointMode ? HelpPage.ACCESS_POINT_MODE : HelpPage.DISCOVERY_MODE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showFragment(Fragment fragment) {
        // mFragment changes at once, while the transaction below runs later, so callback routing
        // always follows the latest request.
        mFragment = fragment;
        // commitAllowingStateLoss lets finder callbacks switch fragments even after the activity
        // state has been saved. If the activity is then recreated, that switch is not restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }

    public void showHelp(HelpPage page) {
        new AlertDialog.Builder(this).setTitle(R.string.help)
                .setMessage(page == HelpPage.ACCESS_POINT_MODE ? R.string.wifi_help_access_point_mode : R.string.wifi_help_discovery_mode)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public void setHelpMenuVisible(boolean visible) {
        mHelpMenuVisible = visible;
        // Makes onCreateOptionsMenu run again so the help item picks up the new visibility.
        supportInvalidateOptionsMenu();
    }

    public boolean isWifiAccessPointMode() {
        return mWifiAccessPointMode;
    }

    public void setIsWifiAccessPointMode(boolean accessPointMode) {
        mWifiAccessPointMode = accessPointMode;
    }

    public boolean isUseManualSSIDInput() {
        return mUseManualSSIDInput;
    }

    public void displayCredentialsFragment() {
        showFragment(new WifiDiscoveryCredentialsFragment());
    }

    public String getCurrentWifiSSID() {
        WifiInfo info = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        // WifiInfo reports a UTF-8 SSID wrapped in double quotes, hence removeQuote. With no
        // connection info, the result is null.
        return info == null || info.getSSID() == null ? null : InternetUtils.removeQuote(info.getSSID());
    }

    public String getTargetWifiSSID() {
        return mTargetWifiSSID;
    }

    public void setTargetWifiSSID(String ssid) {
        mTargetWifiSSID = ssid;
    }

    public void setTargetAwoxAccessPoint(String ssid) {
        mTargetAwoxAccessPoint = ssid;
    }

    public SharedPreferences getPreferences() {
        // These preferences are private to this activity, and the platform names them after the
        // activity class.
        return getPreferences(Context.MODE_PRIVATE);
    }

    public String getDeviceUUIDToReprovision() {
        return mDeviceUUIDToReprovision;
    }

    public DatabaseHelper getDatabaseHelper() {
        // mHelper is inherited; fragments reach the database through this accessor.
        return mHelper;
    }

    public ESPTouchFinder getEspTouchFinder() {
        return mEspTouchFinder;
    }

    public void setSuccessOccured(boolean success) {
        mSuccessOccured = success;
    }

    public void setErrorOccured(boolean error) {
        mErrorOccured = error;
    }

    /**
     * The password of the home network is known: ESPTouch discovery starts, or in access point
     * mode the user is asked to join the device's access point.
     */
    public void continueDiscovery(String password) {
        // The password is kept for later. It goes to the finder right away in discovery mode, or
        // in startProvisioningAccessPoint after the device access point has been joined.
        mWifiPassword = password;
        if (mWifiAccessPointMode) {
            showFragment(new WifiDiscoveryAccessPointConnectionFragment());
        } else {
            restartWifiDiscovery();
        }
    }

    public void restartWifiDiscovery() {
        // The flags are cleared before the results fragment appears, so it starts in neither the
        // success nor the error state.
        mSuccessOccured = false;
        mErrorOccured = false;
        // Shown before the finder starts, so discoveryStarted and the callbacks after it find this
        // fragment as mFragment.
        showFragment(new WifiDiscoveryResultsFragment());
        WifiInfo info = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        ParseUser user = ParseUser.getCurrentUser();
        // The user id and session token come from the signed-in Parse user, and both are null when
        // nobody is signed in. The last argument tells the finder whether this is a
        // re-provisioning.
        mEspTouchFinder.prepareWifiDeviceDiscovery(this, getString(R.string.cloud_account_type), ESPTouchFinder.CLOUD_ID_AWOX,
                user == null ? null : user.getObjectId(), user == null ? null : user.getSessionToken(), mTargetWifiSSID,
                info == null ? null : info.getBSSID(), info == null ? null : Formatter.formatIpAddress(info.getIpAddress()),
                mDeviceUUIDToReprovision != null);
        // Prepare must run first: it hands over the account, network and phone details, and start
        // only adds the password.
        mEspTouchFinder.startWifiDeviceDiscovery(mWifiPassword);
    }

    public void prepareWifiAccessPointMode() {
        // Any ESPTouch run in progress is stopped before the flow restarts at the instructions
        // step in access point mode.
        cancelDiscovery();
        mWifiAccessPointMode = true;
        showFragment(new WifiDiscoveryFragment());
    }

    public void startProvisioningAccessPoint() {
        mSuccessOccured = false;
        mErrorOccured = false;
        // Shown first so the provisioning callbacks, including the step labels, reach this
        // fragment.
        showFragment(new WifiDiscoveryResultsAccessPointFragment());
        ParseUser user = ParseUser.getCurrentUser();
        // Unlike the ESPTouch path, no BSSID or phone address is passed. The finder gets the home
        // network password and the access point the phone joined, which onResume recorded.
        mEspTouchFinder.startProvisioningAccessPointDevice(this, getString(R.string.cloud_account_type), ESPTouchFinder.CLOUD_ID_AWOX,
                user == null ? null : user.getObjectId(), user == null ? null : user.getSessionToken(), mTargetWifiSSID,
                mWifiPassword, mTargetAwoxAccessPoint, mDeviceUUIDToReprovision != null);
    }

    public void cancelDiscovery() {
        mEspTouchFinder.cancelDiscovery();
    }

    @Override
    public void discoveryStarted() {
        // Routing is by the concrete class of mFragment; when any other fragment is shown, the
        // event is dropped.
        if (mFragment instanceof WifiDiscoveryResultsFragment) {
            ((WifiDiscoveryResultsFragment) mFragment).onDiscoveryStarted();
        } else if (mFragment instanceof WifiDiscoveryResultsAccessPointFragment) {
            ((WifiDiscoveryResultsAccessPointFragment) mFragment).onDiscoveryStarted();
        }
    }

    @Override
    public void discoveryStopped(ESPTouchFinder.DISCOVERY_STATUS discoveryStatus, String message) {
        // Routed the same way as discoveryStarted, and each results fragment receives only the
        // final status.
        if (mFragment instanceof WifiDiscoveryResultsFragment) {
            ((WifiDiscoveryResultsFragment) mFragment).onDiscoveryStopped(discoveryStatus);
        } else if (mFragment instanceof WifiDiscoveryResultsAccessPointFragment) {
            ((WifiDiscoveryResultsAccessPointFragment) mFragment).onDiscoveryStopped(discoveryStatus);
        }
    }

    @Override
    public void onWifiProvisioningError(String errorMessage) {
        if (mFragment instanceof WifiDiscoveryResultsFragment) {
            ((WifiDiscoveryResultsFragment) mFragment).displayErrorMessage(errorMessage);
        } else if (mFragment instanceof WifiDiscoveryResultsAccessPointFragment) {
            ((WifiDiscoveryResultsAccessPointFragment) mFragment).displayErrorMessage(errorMessage);
        }
    }

    @Override
    public void onCurrentStepUpdate(int stepId) {
        // Maps the finder's step id to a string resource. An id that is not in the map, or any
        // fragment other than the access point results, shows nothing.
        Integer label = ESPTouchFinder.getProvisioningStepLabelMap().get(stepId);
        if (label != null && mFragment instanceof WifiDiscoveryResultsAccessPointFragment) {
            ((WifiDiscoveryResultsAccessPointFragment) mFragment).displayStepLabel(getString(label));
        }
    }

    @Override
    public void initRescueMode(String deviceName, String devicePassword) {
    }

    @Override
    public void onConnectionToWifiNetwork(String mac, String ip) {
    }

    @Override
    public void onStopScanningWifiAPS() {
    }

    @Override
    public void onWifiNetworkInfosRequested() {
        // The gateway asks for this phone's address on the device's access point
        DhcpInfo dhcp = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
        mEspTouchFinder.sendWifiNetworkInfos(Formatter.formatIpAddress(dhcp.ipAddress), Formatter.formatIpAddress(dhcp.netmask));
    }

    @Override
    public void onWifiListUpdated() {
    }

    @Override
    public void onDeviceReachable() {
    }
}
