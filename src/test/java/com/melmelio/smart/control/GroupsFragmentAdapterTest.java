package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.FrameLayout;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.impl.Protocol;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.smart.control.lights.LightScreenTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

public class GroupsFragmentAdapterTest extends LightScreenTest
{
    @Test
    public void theGroupPowerButtonSwitchesBothMeshLightsOffThroughOneGroupWrite()
    {
        light.node(0x0102).groups.add(0x8001);
        light.node(0x0103).groups.add(0x8001);
        Device lamp = activity.getControllers().get(0).getDevice();
        Device second = new Device("A4C138123457", "home1234", "ELedStripe", "A4:C1:38:12:34:57", null, -60, null,
                new byte[]{0x00, (byte) 0xA2}, (short) 0x0103);
        lamp.setLinkedByScan(true);
        second.setLinkedByScan(true);
        // The group as the groups list reads it: its address and its members
        GroupItem group = new GroupItem("group-1", "Living room", null, 0x8001, 0);
        group.deviceItems.add(new DeviceItem(lamp));
        group.deviceItems.add(new DeviceItem(second));
        DeviceManager.getInstance().setMeshEnabled(true);
        GroupsFragment groups = new GroupsFragment();
        // The fragment is never attached, so the preferences and control helper that the adapter
        // uses through it are set directly.
        groups.mPreferences = activity.getSharedPreferences("power_states", 0);
        groups.mControlHelper = new DeviceControlHelper(new SimpleDeviceListener());
        GroupsFragmentAdapter adapter = new GroupsFragmentAdapter(activity, groups);
        ArrayList<GroupItem> items = new ArrayList<>();
        items.add(group);
        adapter.setItems(items);
        // The FrameLayout serves only as the parent for inflating the row.
        GroupsFragmentAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, 0);

        // The command log is cleared so that only what the tap sends is counted.
        light.commands.clear();
        holder.powerState.performClick();
        ShadowLooper.idleMainLooper();
        int writes = 0;
        for (byte[] command : light.commands) {
            writes += Protocol.getCommand(command) == Protocol.COMMAND_SET_POWER_STATE ? 1 : 0;
        }
        // One set-power command, with both nodes at power 0, shows that a single group-addressed
        // write switched off both lights.
        assertEquals("1 write, powers 0 0", writes + " write, powers " + light.node(0x0102).power + " "
                + light.node(0x0103).power);

        // Out of reach, a tap waits for the connection, then reaches the group it was made for: one of the second light
        light.node(0x0103).groups.add(0x8002);
        group.groupId = 0x8002;
        screen.pause();
        ShadowLooper.idleMainLooper();
        holder.powerState.performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(light.gatt).notifyConnection("A4:C1:38:12:34:56");
        ShadowLooper.idleMainLooper();
        assertEquals("powers 0 1", "powers " + light.node(0x0102).power + " " + light.node(0x0103).power);
    }
}
