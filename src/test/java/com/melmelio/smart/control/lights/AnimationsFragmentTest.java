/*
 * Taps the second sequence preset on the animations tab with smooth transition on, then checks in
 * order the commands the mesh light received from that tap.
 */
package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertEquals;

import com.melmelio.core.impl.Protocol;

import org.robolectric.shadows.ShadowLooper;

import org.junit.Test;

public class AnimationsFragmentTest extends LightScreenTest
{
    @Test
    public void aTappedSequencePresetReachesTheLightWithItsTimings()
    {
        AnimationsFragment animations = fragment(AnimationsFragment.class);
        animations.mSmoothTransition.setChecked(true);
        // Cleared so that only commands sent after the tap are read below.
        light.commands.clear();
        animations.mListView.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        // Yellow: its colours, 8 s a colour, a 2 s fade, then its preset 4
        StringBuilder sent = new StringBuilder();
        for (byte[] command : light.commands) {
            byte[] data = Protocol.getData(command);
            if (Protocol.getCommand(command) == Protocol.COMMAND_GET_USER_NOTIFY_SENT) {
                continue; // the schedules tab polling
            }
            // Each entry is the command code and its first two data bytes read little-endian, so
            // 0x40, 0x1F gives 8000.
            sent.append(String.format("%02x:%d,", Protocol.getCommand(command), (data[0] & 0xFF) | (data[1] & 0xFF) << 8));
        }
        assertEquals("f5:8000,f6:2000,c8:4,", sent.toString().replaceFirst("^.*?(f5:)", "$1"));
    }
}
