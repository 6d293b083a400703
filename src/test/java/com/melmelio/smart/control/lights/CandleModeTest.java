/*
 * Reopens the screen built in setUp and checks that the animations tab's candle button is visible;
 * once clicked, it sets candle mode on node 0x0102, which starts without it.
 */
package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertTrue;

import android.view.View;

import org.robolectric.shadows.ShadowLooper;

import org.junit.Test;

public class CandleModeTest extends LightScreenTest
{
    @Test
    public void theCandleButtonOfTheReopenedScreenPutsTheLightInCandleMode()
    {
        reopen();
        AnimationsFragment animations = fragment(AnimationsFragment.class);
        assertTrue(animations.candleModeActivationButton.getVisibility() == View.VISIBLE && !light.node(0x0102).candle);
        animations.candleModeActivationButton.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(light.node(0x0102).candle);
    }
}
