/*
 * Signs up a fresh verified Parse user and logs in, then rebuilds the device scanner so it starts
 * a gateware scan. It runs L4HConnectionChecker once and expects the connected callback within 5
 * s. It then checks that the gateware manager reports L4H as provisioned and cloud-connected, and
 * that the gateware's cloud link records the app's account type. The singletons are cleared before
 * the scan and again in tearDown, so each scan starts from new instances.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.gateware.GatewareManager;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Timer;

import standin.Gateware;

/**
 * The signed-in Parse user (local Parse server) is provisioned and connected on the L4H cloud of
 * the gateware stand-in (standin.Gateware) by L4HConnectionChecker.
 */
@RunWith(RobolectricTestRunner.class)
public class L4HConnectionCheckerTest
{
    @After
    public void tearDown()
    {
        // Clearing these static instances makes the next getInstance call build new ones instead
        // of reusing this test's adapter, scanner and device manager.
        BluetoothManagerCompat.mBluetoothAdapter = null;
        DeviceScanner.sInstance = null;
        DeviceManager.sInstance = null;
    }

    @Test
    public void theSignedInUserIsProvisionedAndConnectedOnL4H() throws Exception
    {
        // The nanoTime suffix gives each run a new address, so sign-up does not collide with an
        // account left by an earlier run.
        String email = "l4h" + System.nanoTime() + "@example.com";
        AppRun.signUpVerified(email, "password1");
        ParseUser.logInInBackground(email, "password1");
        // logInInBackground returns at once, so the current user is polled for up to 20 s before
        // the test goes on.
        assertTrue(AppRun.waitFor(() -> ParseUser.getCurrentUser() != null, 20000));
        // Rebuilt now that a user is signed in, so the scanner and manager used below are created
        // after login.
        DeviceScanner.sInstance = null;
        DeviceManager.sInstance = null;
        DeviceScanner.getInstance().startGatewareScan();
        // The condition never holds, so this call only lets up to 200 ms pass for the gateware
        // scan before the checker runs.
        AppRun.waitFor(() -> false, 200);

        // A one-element array lets the anonymous listener set a flag that the lambda below reads,
        // since captured locals must be effectively final.
        final boolean[] connected = {false};
        String account = RuntimeEnvironment.getApplication().getString(R.string.cloud_account_type);
        new L4HConnectionChecker(account, new Timer(), new L4HConnectionListener() {
            @Override public void onConnectedToL4H() { connected[0] = true; }
            // Errors are ignored, so a failed connection shows up only as the 5 s wait below
            // running out.
            @Override public void onL4HConnectionError(String errorMessage) {}
        }).run();

        assertTrue(AppRun.waitFor(() -> connected[0], 5000));
        GatewareManager manager = DeviceScanner.getInstance().getGatewareScanner().getGatewareManager();
        assertTrue(manager.isL4HProvisioned());
        assertTrue(manager.isL4HCloudConnected());
        // The cloud entry is the gateware's first link, and that entry's own first link must carry
        // the account passed to the checker.
        JSONObject cloud = Gateware.device("gateware").getJSONArray("links").getJSONObject(0);
        assertEquals(account, cloud.getJSONArray("links").getJSONObject(0).getString("account"));
    }
}
