/*
 * Tests the PIR sensor screen against a MeshLight node that holds the sensor's encoded settings.
 * The test writes a PIRConfig into the node with getPIRBytes, opens DevicePIRControlActivity and
 * reports the GATT connection. After each change made in the UI, it decodes the node's bytes with
 * getPIRConfig. The steps run in order on one screen: the starting switches, the nightlight
 * switch, the motion sensor dialog, then the luminosity text of the threshold dialog.
 */
package com.melmelio.smart.control.pir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.impl.BluetoothDeviceController;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.PIRConfig;
import com.melmelio.core.util.CredentialsUtils;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.DevicePIRControlActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.AppRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.MeshLight;

/**
 * A PIR sensor on the mesh opened from the switches list: its settings are read from the sensor, and a switch and a
 * settings dialog (the motion sensor row's shows its own settings only) with Save write them back.
 */
@RunWith(RobolectricTestRunner.class)
public class PIRControlFragmentTest {

    private static final String MAC = "A4:C1:38:00:00:30";
    /**
     * The sensor's mesh address. It identifies both the Device and the MeshLight node that holds
     * the settings.
     */
    private static final short MESH_ID = 0x0030;
    private final MeshLight mesh = new MeshLight(MAC, "home1234", "pw123456", MESH_ID);

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppRun.freshBluetooth(app);
        // The app gets the same mesh name and password the MeshLight was built with.
        CredentialsUtils.overrideCredentials(app, "home1234", "pw123456", "ltk12345");
    }

    @Test
    public void theSensorSettingsShowAndTheNightlightSwitchAndTheDialogsSaveWriteThem() {
        PIRConfig config = new PIRConfig();
        config.motionSensorEnabled = 1;
        config.motionSensorTimeout = 60;
        config.luminosityThreshold = 3;   // the "16-30 Lux" range
        // The settings are stored on the node in encoded form, so the screen has to read and
        // decode them from there.
        mesh.node(MESH_ID).pirSettings = TelinkMeshController.getPIRBytes(config);
        Device device = new Device(HardwareUtils.getUuid(MAC), "home1234", "EPIRm", MAC, null, -60, null, new byte[]{0x00, 0x58}, MESH_ID);
        // The MeshLight is attached to the Bluetooth device of the app's own controller, the one
        // the screen connects through.
        mesh.attach(((BluetoothDeviceController) DeviceManager.getInstance().getController(device, false)).getBluetoothDevice());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DevicePIRControlActivity.class).putExtra("device", device);
        DevicePIRControlActivity activity = Robolectric.buildActivity(DevicePIRControlActivity.class, intent).setup().get();
        // The connection is reported after setup, so the screen's read of the settings reaches the
        // node once it is connected.
        shadowOf(mesh.gatt).notifyConnection(MAC);
        ShadowLooper.idleMainLooper();
        SwitchCompat nightlight = (SwitchCompat) activity.findViewById(R.id.nightlight_mode_switch);
        assertTrue(((SwitchCompat) activity.findViewById(R.id.motion_sensor_mode_switch)).isChecked());
        // The config never set nightLightEnabled, so the nightlight switch starts unchecked.
        assertFalse(nightlight.isChecked());

        nightlight.performClick();
        ShadowLooper.idleMainLooper();
        // Decoding the node's bytes shows that one click wrote the whole config: the nightlight is
        // now on and the motion fields keep the values that were read.
        PIRConfig written = TelinkMeshController.getPIRConfig(mesh.node(MESH_ID).pirSettings);
        assertEquals(1, written.nightLightEnabled);
        assertEquals(1, written.motionSensorEnabled);
        assertEquals(60, written.motionSensorTimeout);

        // The motion sensor row's dialog shows its own settings only; its switch, then Save, writes the sensor and closes
        activity.findViewById(R.id.motion_sensor_mode_layout).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog is a child of the screen's first fragment, not of the activity.
        PIRItemFragment dialog = (PIRItemFragment) activity.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().getFragments().get(0);
        // isShown tells which rows this dialog shows: the motion timeout row appears, the
        // nightlight brightness row does not.
        assertTrue(dialog.getView().findViewById(R.id.motionsensor_timeout_seekbar).isShown());
        assertFalse(dialog.getView().findViewById(R.id.nightlight_brightness_seekbar).isShown());
        dialog.getView().findViewById(R.id.motionsensor_scene_switch).performClick();
        dialog.mToolbar.getMenu().performIdentifierAction(R.id.menu_save, 0);
        ShadowLooper.idleMainLooper();
        // Clicking the scene switch and then Save turns motion sensing off on the node, from 1 to
        // 0.
        assertEquals(0, TelinkMeshController.getPIRConfig(mesh.node(MESH_ID).pirSettings).motionSensorEnabled);
        // Saving also dismisses the dialog.
        assertFalse(dialog.isAdded());

        // The threshold row's dialog: the 20 lux the sensor measures lie in its range, so a motion switches the lights on
        mesh.node(MESH_ID).luminosity = 20;
        // The node's luminosity of 20 lux is set before this row opens its dialog, so the dialog
        // can compare that reading with threshold level 3.
        activity.findViewById(R.id.luminosity_treshold_layout).performClick();
        ShadowLooper.idleMainLooper();
        PIRItemFragment threshold = (PIRItemFragment) activity.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().getFragments().get(0);
        // The "will switch" text appears because 20 lux lies inside the range of level 3.
        assertEquals(activity.getString(R.string.luminosity_thresold_will_switch_text),
                threshold.luminosityThresoldWillOrWillNotTextView.getText().toString());
    }
}
