/*
 * Describes the DIO1 colour light. Like the bridge, it extends DeviceDescriptor directly and sets
 * its own flags. It declares that it needs a bridge, lists the same colour, sequence, timer and
 * simulator properties that AirWiFiLight adds, and creates a bare Device with its model name.
 * Control goes through a DIO1Controller.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DIO1Controller;
import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.model.Device;

public class DIO1_Light_Color extends DeviceDescriptor {

    /**
     * Set as the only field of each new Device built in getNewDevice.
     */
    public static String MODEL_NAME = "ColorLight-DIO1";

    public DIO1_Light_Color() {
        isDIO1Device = true;
        isGatewareDevice = true;
        // Set here, while DIO1_Bridge sets isDIO1WifiBridge; between them, the light is the model
        // that needs a bridge and the bridge is the model that provides one.
        isBridgeRequired = true;
        // The same sixteen entries, in the same order, that AirWiFiLight adds in its own
        // constructor; unlike that class, nothing is inherited from Actuator, so friendly_name is
        // not listed.
        properties.add("power_state");
        properties.add("light_mode");
        properties.add("color_brightness");
        properties.add("color");
        properties.add("white_brightness");
        properties.add("white_temperature");
        properties.add("scenes");
        properties.add("color_sequence_colors");
        properties.add("color_sequence_preset");
        properties.add("color_sequence_color_duration");
        properties.add("color_sequence_fade_duration");
        properties.add("timer");
        properties.add("dawn_simulator");
        properties.add("presence_simulator");
        properties.add("nightlight");
        properties.add("program");
    }

    @Override
    public String getCommercialName(Context context) {
        // Same string as DIO1_Bridge's commercial name; getFriendlyName is what separates the
        // light from the bridge.
        return context.getString(R.string.eglo_dio1_bulb_commercial_name);
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_smart_light_color_mesh_e14;
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_dio1_bulb_color_friendly_name);
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_smart_light_white_mesh;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public Device getNewDevice() {
        // No CommonHelper call: a new Device is created directly, and only its model name is set.
        Device device = new Device();
        device.setModelName(MODEL_NAME);
        return device;
    }

    @Override
    public DeviceController openController(Device device) {
        // Shares the DIO1Controller with the bridge rather than using Bluefi or mesh control; a
        // new instance is built per call.
        return new DIO1Controller(device);
    }
}
