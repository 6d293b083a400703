/*
 * Lets the user start colour sequence animations, toggle smooth fading between colours and trigger
 * candle mode on the selected lights. onActivityCreated pools the properties of all controllers'
 * devices to decide which controls appear, fills the list with fixed sequences and reads the
 * current fade duration. Switch and list actions are written to each controller, with the property
 * name and arguments chosen by controller type: Wi-Fi device, GatewareController or any other.
 * onRead sets the switch from the reported fade duration without echoing it back to the devices.
 */
package com.melmelio.smart.control.lights;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.model.Sequence;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.adapters.SequencesAdapter;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;

public class AnimationsFragment extends DeviceControlFragment implements
        CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, View.OnClickListener {

    public static final int LAYOUT_ID = R.layout.fragment_animations;

    public SwitchCompat mSmoothTransition;
    public SequencesAdapter mAdapter;
    public ListView mListView;
    public Button candleModeActivationButton;
    public LinearLayout sequences_layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LAYOUT_ID, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mSmoothTransition = view.findViewById(R.id.smooth);
        mListView = view.findViewById(R.id.list_sequences);
        candleModeActivationButton = view.findViewById(R.id.candle_mode_activation);
        sequences_layout = view.findViewById(R.id.sequences_layout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Collect the custom properties of all selected devices and groups
        ArrayList<String> properties = new ArrayList<>();

        // Properties from all devices go into one list, so a feature offered by any single device
        // enables its control for the whole selection.
        for (DeviceController controller : getControllers()) {
            properties.addAll(controller.getDevice().getProperties());
        }

        // Create adapter
        mAdapter = new SequencesAdapter(getActivity(), null);

        // Without color_sequence_preset, the whole sequences area, including the smooth switch, is
        // hidden.
        if(properties.contains("color_sequence_preset")){
            mAdapter.add(new Sequence(Sequence.COLOR_SEQUENCE_RED, 1));
            mAdapter.add(new Sequence(Sequence.COLOR_SEQUENCE_YELLOW, 4));
            mAdapter.add(new Sequence(Sequence.COLOR_SEQUENCE_GREEN, 2));
            mAdapter.add(new Sequence(Sequence.COLOR_SEQUENCE_CYAN, 6));
            mAdapter.add(new Sequence(Sequence.COLOR_SEQUENCE_BLUE, 3));
            mAdapter.add(new Sequence(Sequence.COLOR_SEQUENCE_MAGENTA, 5));
            mAdapter.add(new Sequence(Sequence.COLOR_SEQUENCE_ALL, 12));

            // The smooth switch shows only when both presets and fade duration are supported.
            if (properties.contains("color_sequence_fade_duration")) {
                mSmoothTransition.setVisibility(View.VISIBLE);
            }
        }else{
            sequences_layout.setVisibility(View.GONE);
        }


        if (properties.contains("set_candle_mode")) {
            candleModeActivationButton.setVisibility(View.VISIBLE);
        } else {
            candleModeActivationButton.setVisibility(View.GONE);
        }


        // Configure views
        mSmoothTransition.setOnCheckedChangeListener(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // Update devices state
        for (DeviceController controller : getControllers()) {
            // Controllers not yet connected are read later in onConnected.
            if (controller.isConnected()) {
                controller.read("color_sequence_fade_duration");
            }
        }
        candleModeActivationButton.setOnClickListener(this);
    }

    @Override
    public void onMtuChanged(int gatt, int status) {
    }

    @Override
    public void onConnected(DeviceController controller) {
        controller.read("color_sequence_fade_duration");
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Update fading state for all devices and groups from current item
        for (DeviceController controller : getControllers()) {
            // The Wi-Fi test runs first, so it wins over the GatewareController check. Each branch
            // sends 2000 when the switch is checked and 0 when it is not, with null in place of
            // the preset or colours.
            if (controller.getDevice().isWifiDevice()) {
                controller.write("color_sequence_preset", null,
                        mSmoothTransition.isChecked() ? 2000 : 0);
            }else if (controller instanceof GatewareController) {
                controller.write("color_sequence_colors", null, isChecked ? 2000 : 0);
            } else {
                controller.write("color_sequence_fade_duration", isChecked ? 2000 : 0);
            }

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Sequence sequence = mAdapter.getItem(position);

        if (sequence != null) {
            for (DeviceController controller : getControllers()) {

                // A sequence with null colours skips the colour writes and the analytics event;
                // only the preset step below can still run.
                if (sequence.colors != null) {

                    if(controller.getDevice().isWifiDevice()){
                        controller.write("color_sequence_preset",
                                sequence.preset,
                                mSmoothTransition.isChecked() ? 2000 : 0);
                    }else{
                        if (controller instanceof GatewareController) {
                            controller.write("color_sequence_colors", sequence.colors,
                                    mSmoothTransition.isChecked() ? 2000 : 0);
                        } else {
                            // Other controllers get three separate writes: the colours, 8000 for
                            // each colour's duration, and the fade value.
                            controller.write("color_sequence_colors", sequence.colors);
                            controller.write("color_sequence_color_duration", 8000);
                            controller.write("color_sequence_fade_duration",
                                    mSmoothTransition.isChecked() ? 2000 : 0);
                        }
                    }
                    // Logged inside the controller loop, so one event is sent per controller.
                    Answers.getInstance().logCustom(new CustomEvent("Animation")
                            .putCustomAttribute("Index", "" + position));
                }
                // We send the color_sequence_preset except to Bluefi and Gateware controllers
                if (!(controller instanceof BluefiController)&& !(controller instanceof GatewareController)) {
                    // A preset of 0 is never sent. This step also reaches Wi-Fi devices that are
                    // neither Bluefi nor Gateware controllers, after their write above.
                    if (sequence.preset != 0) {
                        controller.write("color_sequence_preset", sequence.preset);
                    }
                }
            }

            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRead(DeviceController caller, String property, Object... values) {
        if ("color_sequence_fade_duration".equals(property)) {
            int duration = (int) values[0];
            // The listener is detached while setting the switch, so the programmatic change does
            // not run onCheckedChanged and write the value back to every device.
            mSmoothTransition.setOnCheckedChangeListener(null);
            mSmoothTransition.setChecked(duration > 0);
            mSmoothTransition.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.candle_mode_activation){
            for (DeviceController controller : getControllers()) {
                // The property is written with no values to every selected controller.
                controller.write("set_candle_mode");
            }
        }
    }
}
