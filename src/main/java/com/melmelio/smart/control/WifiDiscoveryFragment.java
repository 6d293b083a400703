/*
 * Shows the first step of a Wi-Fi discovery wizard: a bulb image that blinks at the rate the user
 * should see on their device, a button to move on to the credentials step, and a link to help. The
 * fragment requires its host to be a WifiDiscoveryActivity. That activity's access-point-mode flag
 * chooses between a fast 500 ms blink pattern and a slow 3000 ms one, and the fragment changes the
 * activity's root layout padding while resumed. Blinking is a self-rescheduling Runnable posted on
 * the bulb view: onResume sets the durations and starts it, and onPause stops it through the
 * stopBlinking flag. Switching to access point mode is stored on the activity, so later resumes
 * keep the slow pattern.
 */
package com.melmelio.smart.control;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

public class WifiDiscoveryFragment extends Fragment {

    public static int LAYOUT_ID = R.layout.fragment_wifi_discovery;

    @BindView(R.id.wifi_discovery_intro)
    public TextView wifi_discovery_intro;

    @BindView(R.id.see_help)
    public TextView see_help;

    @BindView(R.id.blinking_bulb)
    public ImageView blinking_bulb;

    @BindView(R.id.continue_discovery_button)
    public Button continue_discovery_button;

    //------------------------------------------------------------------------------------------
    // Access point layout
    //------------------------------------------------------------------------------------------
    @BindView(R.id.wifi_access_point_mode_intro)
    public TextView wifi_access_point_mode_intro;

    @BindView(R.id.start_wifi_access_point_mode)
    public TextView start_wifi_access_point_mode;

    /**
     * Host activity, cast in onCreate. It is null until then, so only methods called after
     * onCreate may use it.
     */
    public WifiDiscoveryActivity parentActivity;

    /**
     * On and off times in milliseconds. Discovery mode gives a 1000 ms full cycle and access point
     * mode a 6000 ms cycle.
     */
    public static final int BLINKING_PATTERN_DISCOVERY_MODE_ON = 500;
    public static final int BLINKING_PATTERN_DISCOVERY_MODE_OFF = 500;
    public static final int BLINKING_PATTERN_ACCESS_POINT_ON = 3000;
    public static final int BLINKING_PATTERN_ACCESS_POINT_OFF = 3000;

    public int blinkingPatternOnDuration;
    public int blinkingPatternOffDuration;
    /**
     * Set by onPause, so the next run of blinkingRunnable still shows its frame but does not post
     * itself again.
     */
    public boolean stopBlinking = false;
    /**
     * Which bulb image is currently shown; each run of the runnable flips it.
     */
    public boolean isOnState = false;

    // Toggles the bulb image and reschedules itself until stopBlinking is set
    public Runnable blinkingRunnable = new Runnable() {
        @Override
        public void run() {
            // The delay is how long the image just set stays up: after switching to bulb_on it
            // waits the on duration, and after bulb_off the off duration. In discovery mode that
            // means on for 500 ms, off for 500 ms, repeating.
            int delay = blinkingPatternOnDuration;
            if (isOnState) {
                delay = blinkingPatternOffDuration;
                blinking_bulb.setImageResource(R.drawable.bulb_off);
                isOnState = false;
            } else {
                blinking_bulb.setImageResource(R.drawable.bulb_on);
                isOnState = true;
            }

            if (!stopBlinking) {
                blinking_bulb.postDelayed(this, delay);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Throws ClassCastException if the fragment is attached to any other activity type.
        parentActivity = (WifiDiscoveryActivity) getActivity();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(LAYOUT_ID, container, false);
        Bundle args = getArguments();

        ButterKnife.bind(this, rootView);

		return rootView;
	}

    @Override
    public void onPause() {
        super.onPause();

        stopBlinking = true;

        // Removes the bottom padding added in onResume, returning the activity layout to zero
        // padding while this step is not in front.
        parentActivity.root_layout.setPadding(0, 0, 0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reserves room at the bottom of the activity layout equal to margin_for_snackbar while
        // this step is shown.
        parentActivity.root_layout.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.margin_for_snackbar));

        // Both branches set the durations before blinkingRunnable.run below, because the runnable
        // reads them to compute its delay.
        if (parentActivity.isWifiAccessPointMode()) {
            displayWifiAccessPointReady();
        }
        else {
            continue_discovery_button.setText(R.string.wizard_confirm_blinking);
            blinkingPatternOnDuration = BLINKING_PATTERN_DISCOVERY_MODE_ON;
            blinkingPatternOffDuration = BLINKING_PATTERN_DISCOVERY_MODE_OFF;
        }
        parentActivity.setHelpMenuVisible(false);

        // Cancelling any pending post first keeps a single blink chain. Without it, a post left
        // over from before onPause would reschedule itself alongside the new run, and the bulb
        // would toggle twice as often.
        blinking_bulb.removeCallbacks(blinkingRunnable);
        stopBlinking = false;
        // Runs the first toggle synchronously, flipping from the current isOnState, and the
        // runnable then reschedules itself.
        blinkingRunnable.run();
    }

    @OnClick (R.id.continue_discovery_button)
    public void continueDiscovery() {
        parentActivity.displayCredentialsFragment();
    }

    @OnClick (R.id.start_wifi_access_point_mode)
    public void displayWifiAccessPointReady() {
        // Stored on the activity, so onResume and seeHelp both treat the fragment as being in
        // access point mode from now on.
        parentActivity.setIsWifiAccessPointMode(true);

        wifi_discovery_intro.setText(R.string.wifi_discovery_access_point_mode);
        wifi_access_point_mode_intro.setVisibility(View.GONE);
        start_wifi_access_point_mode.setVisibility(View.GONE);
        // Hiding and then showing the bulb and the intro leaves both visible, while the two access
        // point prompts stay gone.
        blinking_bulb.setVisibility(View.GONE);
        wifi_discovery_intro.setVisibility(View.GONE);
        continue_discovery_button.setText(R.string.wizard_confirm_blinking_slow);
        // Only the durations change here. An already running chain picks up the 3000 ms delay at
        // its next toggle.
        blinkingPatternOnDuration = BLINKING_PATTERN_ACCESS_POINT_ON;
        blinkingPatternOffDuration = BLINKING_PATTERN_ACCESS_POINT_OFF;
        blinking_bulb.setVisibility(View.VISIBLE);
        wifi_discovery_intro.setVisibility(View.VISIBLE);
    }

    @OnClick (R.id.see_help)
    public void seeHelp() {
        // The help page follows the activity's current mode, not any state stored in this
        // fragment.
        if (parentActivity.isWifiAccessPointMode()) {
            parentActivity.showHelp(WifiDiscoveryActivity.HelpPage.ACCESS_POINT_MODE);
        }
        else {
            parentActivity.showHelp(WifiDiscoveryActivity.HelpPage.DISCOVERY_MODE);
        }
    }
}
