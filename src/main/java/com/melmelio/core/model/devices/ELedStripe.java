/*
 * Describes one mesh light model to the rest of the app. The constructor records the supported
 * property keys, and the overrides return fixed names, drawables and the product identifier.
 * Device creation goes through CommonHelper with MODEL_NAME, and control is delegated to a
 * MeshController created per call.
 */
package com.melmelio.core.model.devices;

import app.feature.CommonHelper;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;

public class ELedStripe extends MeshDevice
{
    /**
     * Two-byte product identifier; getProductId returns this exact array instance on every call.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0, -94};
    public static final String COMMERCIAL_NAME = "LumaLed Stripe";
    public static final String FRIENDLY_NAME = "ELedStripe";
    public static final String MODEL_NAME = "ELedStripe";

    public ELedStripe()
    {
        // Same 26 keys in the same order as the relax model, including the mode and sequence-id
        // keys that the panel classes leave out.
        this.properties.add("power_state");
        this.properties.add("light_mode");
        this.properties.add("white_brightness");
        this.properties.add("white_temperature");
        this.properties.add("color_brightness");
        this.properties.add("color");
        this.properties.add("color_sequence_colors");
        this.properties.add("color_sequence_preset");
        this.properties.add("color_sequence_color_duration");
        this.properties.add("color_sequence_fade_duration");
        this.properties.add("time");
        this.properties.add("alarms");
        this.properties.add("timer");
        this.properties.add("nightlight");
        this.properties.add("dawn_simulator");
        this.properties.add("presence_simulator");
        this.properties.add("program");
        this.properties.add("scenes");
        this.properties.add("mesh_network");
        this.properties.add("mesh_groups");
        this.properties.add("mesh_address");
        this.properties.add("rescue_pebble");
        this.properties.add("mesh_ota");
        this.properties.add("set_disco_mode");
        this.properties.add("set_candle_mode");
        this.properties.add("color_current sequence_sequence_id");
    }

    @Override
    public String getCommercialName(Context context)
    {
        // Constant text rather than a localized resource, so it does not change with the device
        // language.
        return COMMERCIAL_NAME;
    }

    @Override
    public int getCoverResource()
    {
        // Cover and icon drawables here belong only to this model among the classes in this
        // package.
        return R.drawable.cover_led_stripe;
    }

    @Override
    public String getFriendlyName(Context context)
    {
        // Equal to MODEL_NAME, since both constants hold the same text.
        return FRIENDLY_NAME;
    }

    @Override
    public int getIconResource()
    {
        return R.drawable.ic_led_stripe;
    }

    @Override
    public Device getNewDevice()
    {
        // Hands MODEL_NAME to CommonHelper.createDevice; the Device returned is whatever that
        // helper builds for this key.
        return CommonHelper.createDevice(MODEL_NAME);
    }

    @Override
    public byte[] getProductId()
    {
        return PRODUCT_ID;
    }

    @Override
    public String getModelName()
    {
        return MODEL_NAME;
    }

    @Override
    public DeviceController openController(Device device)
    {
        // Each call wraps the passed device in a fresh MeshController instead of reusing one.
        return new MeshController(device);
    }
}
