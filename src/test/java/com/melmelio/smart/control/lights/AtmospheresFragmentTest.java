package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertEquals;

import org.robolectric.shadows.ShadowLooper;

import org.junit.Test;

public class AtmospheresFragmentTest extends LightScreenTest
{
    @Test
    public void aTappedAtmosphereSendsTheColourOfItsImageAtFullValue() throws Exception
    {
        AtmospheresFragment atmospheres = fragment(AtmospheresFragment.class);
        atmospheres.mGridView.performItemClick(null, 0, 0);
        // the living room picture is a plain 78b448 green: the same hue and saturation at full value
        for (int i = 0; i < 100 && atmospheres.mResolver != null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        assertEquals(0xFFAAFF66, light.node(0x0102).color);
    }
}
