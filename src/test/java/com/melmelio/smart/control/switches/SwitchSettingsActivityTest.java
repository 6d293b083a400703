/*
 * Opens SwitchSettingsActivity for an SMS-M switch and checks that its three tabs write to the
 * switch and that saving keeps the writes. Beforehand the test puts a light in the "devices" table
 * and a favourite in "favorites". It also sets the switch's "Turn" binding byte and its first
 * preset. On the pairing tab it clicks the light, on the actions tab it checks "Turn", and on the
 * presets tab it picks the favourite; each step is checked in AwoxSwitch.values. AwoxSwitch copies
 * values into saved only on a save command (01 or 0E). So the last asserts on saved, made after
 * confirming save and waiting WRITE_DELAY, show that the save command reached the switch.
 */
package com.melmelio.smart.control.switches;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.impl.BluetoothDeviceController;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.AppRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.AwoxSwitch;

/**
 * A smart switch opened from the switches list: its pairing, actions and presets tabs write the lights it drives,
 * the actions it obeys and its presets to the switch, and save keeps them there.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchSettingsActivityTest {

    private static final String MAC = "A4:C1:38:00:00:20";
    /**
     * The light's address, whose six bytes end up in the switch's first group.
     */
    private static final String LIGHT = "A4:C1:38:00:00:21";
    /**
     * Kept as a field so its values can be filled before it is attached and the activity is built.
     */
    private final AwoxSwitch awoxSwitch = new AwoxSwitch();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppRun.freshBluetooth(app);
    }

    @Test
    public void theTabsWriteLightsActionsAndPresetsToTheSwitchAndSaveKeepsThem() {
        ContentValues light = new ContentValues();
        light.put("uuid", HardwareUtils.getUuid(LIGHT));
        light.put("friendlyName", "Bulb");
        light.put("modelName", "SML-c9");
        light.put("displayName", "Hall light");
        light.put("room", "Hall");
        light.put("macAddress", LIGHT);
        // The light row must carry LIGHT as macAddress, since the group written to the switch is
        // built from that address.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insert("devices", light);
        ContentValues blueFavorite = new ContentValues();
        blueFavorite.put("name", "Blue");
        blueFavorite.put("lightMode", 1);
        // ARGB blue, which becomes R 0, G 0, B 255 in the preset written later.
        blueFavorite.put("color", 0xFF0000FF);
        // Becomes the last byte (brightness) of the written preset.
        blueFavorite.put("colorBrightness", 60);
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insert("favorites", blueFavorite);
        Device device = new Device(HardwareUtils.getUuid(MAC), "SMS-M", "SMS-M", MAC, null, -60, null, null);
        // "Turn" is off (binding byte 6 is 1); preset 1 is red at 80
        awoxSwitch.values.get(AwoxSwitch.characteristic(0x0a))[6] = 1;
        // Preset layout per AwoxSwitch: count 1, then R 255, G 0, B 0, temperature 255, brightness
        // 80.
        awoxSwitch.values.put(AwoxSwitch.characteristic(3), new byte[]{1, (byte) 255, 0, 0, (byte) 255, 80});
        // Attached before the activity is built, so the screen's connection reaches the switch.
        awoxSwitch.attach(((BluetoothDeviceController) DeviceManager.getInstance().getController(device, false)).getBluetoothDevice());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SwitchSettingsActivity.class).putExtra("device", device);
        SwitchSettingsActivity activity = Robolectric.buildActivity(SwitchSettingsActivity.class, intent).setup().get();
        shadowOf(awoxSwitch.gatt).notifyConnection(MAC);
        ShadowLooper.idleMainLooper();

        RecyclerView list = (RecyclerView) activity.findViewById(android.R.id.list);
        // Without a measure and layout pass the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Rows: the description, the room, the light
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        ShadowLooper.idleMainLooper();
        // A group value is eight 6-byte addresses, 48 bytes; only the first slot is filled, with
        // the light's address, and the rest stay zero.
        byte[] group = new byte[48];
        System.arraycopy(HardwareUtils.getAddress(LIGHT), 0, group, 0, 6);
        // The write shows in values right away but not yet in saved, which changes only on a save
        // command.
        assertArrayEquals(group, awoxSwitch.values.get(AwoxSwitch.characteristic(1)));

        // Actions tab: "Turn" shows unchecked; checking it clears its binding byte
        ListView actions = (ListView) fragment(activity, ActionsFragment.class).getView();
        // Row 1 of the actions list is the "Turn" action.
        CheckBox turn = (CheckBox) actions.getAdapter().getView(1, null, actions).findViewById(R.id.check_box);
        assertFalse(turn.isChecked());
        turn.performClick();
        ShadowLooper.idleMainLooper();
        // Checking "Turn" cleared binding byte 6 back to 0.
        assertEquals(0, awoxSwitch.values.get(AwoxSwitch.characteristic(0x0a))[6]);

        // Presets tab: the colour preset shows red; a favourite picked for it in the presets dialog is written
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        PresetsFragment presets = fragment(activity, PresetsFragment.class);
        // Row 1 is the colour preset; R 255, G 0, B 0 give the opaque red 0xFFFF0000 in its
        // swatch.
        ImageView colour = (ImageView) presets.mListView.getAdapter().getView(1, null, presets.mListView).findViewById(R.id.color);
        assertEquals(0xFFFF0000, ((ColorDrawable) colour.getDrawable()).getColor());
        // Clicking the row opens a FavoriteDialogFragment as the first child fragment of the
        // presets fragment.
        presets.mListView.performItemClick(null, 1, 0);
        ShadowLooper.idleMainLooper();
        RecyclerView favorites = (RecyclerView) ((FavoriteDialogFragment) presets.getChildFragmentManager().getFragments().get(0))
                .getDialog().findViewById(android.R.id.list);
        // Same measure and layout pass as for the pairing list, so the dialog's rows get view
        // holders.
        favorites.measure(0, 0);
        favorites.layout(0, 0, 480, 800);
        // Rows: the "Color" title, the favourite
        favorites.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowLooper.idleMainLooper();
        // Count 1, the favourite's colour as R 0, G 0, B 255, temperature 255, and its
        // colorBrightness 60.
        byte[] blue = {1, 0, 0, (byte) 255, (byte) 255, 60};
        assertArrayEquals(blue, awoxSwitch.values.get(AwoxSwitch.characteristic(3)));

        shadowOf(activity).clickMenuItem(R.id.save);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the save dialog schedules the save command instead of sending it at once.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The save command goes out WRITE_DELAY after the confirmation; its write closes the screen
        ShadowLooper.idleMainLooper(SwitchSettingsActivity.WRITE_DELAY, TimeUnit.MILLISECONDS);
        // Present in saved only if the save command arrived after the group and preset writes.
        assertArrayEquals(group, awoxSwitch.saved.get(AwoxSwitch.characteristic(1)));
        assertArrayEquals(blue, awoxSwitch.saved.get(AwoxSwitch.characteristic(3)));
        assertTrue(activity.isFinishing());
    }

    /**
     * Returns the first fragment of the given type the activity's support fragment manager holds;
     * if there is none it throws an AssertionError naming the class, which fails the test.
     */
    private static <T extends Fragment> T fragment(SwitchSettingsActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }
}
