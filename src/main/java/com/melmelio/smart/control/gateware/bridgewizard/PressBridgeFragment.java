/*
 * Runs the wizard step that waits for a bridge connection. onViewCreated looks up the views,
 * registers mListener on the activity's GatewareController and calls connect() while a spinner
 * shows. When mListener gets onConnected it swaps the spinner for the connected button and enables
 * the activity's Next button. On each onDisconnected it schedules another connect() two seconds
 * later, so attempts repeat until one succeeds. onDestroyView removes the listener through
 * mController, which only onViewCreated sets.
 */
package com.melmelio.smart.control.gateware.bridgewizard;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SimpleDeviceListener;
import com.melmelio.smart.control.gateware.BridgeWizardActivity;
import com.melmelio.smart.control.util.DeviceUtils;

public class PressBridgeFragment extends Fragment {

    public FloatingActionButton mConnectedFab;
    public ProgressBar mProgressBar;

    public BridgeWizardActivity mActivity;
    public GatewareController mController;

    public final DeviceController.DeviceListener mListener = new SimpleDeviceListener() {
        @Override
        public void onConnected(DeviceController controller) {
            mProgressBar.setVisibility(View.GONE);
            mConnectedFab.setVisibility(View.VISIBLE);
            mActivity.makeNextBtnEnable(true);
        }

        @Override
        public void onDisconnected(DeviceController controller, int... status) {
            // Posts to a Handler bound to the calling thread's looper, and the 2000 ms delay
            // spaces out the reconnect attempts rather than retrying at once.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // connect to the gateware of the current device
                    mController.connect();
                }
            }, 2000);
        }
    };

    public PressBridgeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // get R.layout.wizard_bridge
        return inflater.inflate(R.layout.wizard_bridge, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mController.unregisterDeviceListener(mListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        mConnectedFab = (FloatingActionButton) view.findViewById(R.id.connected_fab);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        TextView label = (TextView) view.findViewById(R.id.title);

        mActivity = (BridgeWizardActivity) getActivity();
        mController = (GatewareController) mActivity.getController();
        // Only a gateware device whose provider is exactly "Lightify" hides the summary text; a
        // null gateware device leaves it visible.
        if ((mController.getGatewareDevice() != null) && "Lightify".equals(mController.getGatewareDevice().getProvider())) {
            TextView summary = (TextView) view.findViewById(R.id.summary);
            summary.setVisibility(View.GONE);
        }
        // Registered before connect() below so that an onConnected fired by that call reaches the
        // listener.
        mController.registerDeviceListener(mListener);

        label.setText(String.format(getString(R.string.wizard_welcome_format), DeviceUtils.getCommercialName(mController.getDevice())));

        mConnectedFab.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        // connect to the gateware of the current device
        mController.connect();
    }
}
