package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.melmelio.core.impl.BluetoothDeviceController;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import standin.EccoStrip;

public class EccoStripScreenTest extends SingleLightScreenTest
{
    @Test
    public void aColourPickedOnThePaletteReachesTheStrip()
    {
        EccoStrip strip = new EccoStrip();
        strip.attach(((BluetoothDeviceController) controller("ELK_BLE")).getBluetoothDevice());
        PaletteFragment palette = open();
        shadowOf(strip.gatt).notifyConnection(MAC);
        ShadowLooper.idleMainLooper();

        palette.onColorChanged(palette.mColorTemperaturePicker, 0xFF336699, true);
        ShadowLooper.idleMainLooper();
        assertEquals("colour ff336699", (strip.white ? "white" : "colour ") + Integer.toHexString(strip.color));
    }
}
