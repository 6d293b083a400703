/*
 * Checks mesh address allocation and the switch that turns the mesh on, against a fresh
 * DatabaseHelper. setUp resets the helper singleton, and devices are stored through
 * HomeDatabaseTest.storeDevice. The first test follows createMeshId and getMeshId as addresses get
 * taken. The second stores devices one by one and watches DeviceManager's mesh flag.
 */
package com.melmelio.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.HomeDatabaseTest;
import com.melmelio.core.model.devices.DeviceDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeshUtilsTest
{
    private Application app;
    private DatabaseHelper db;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        SingletonApplication.INSTANCE.init(app);
        DeviceDescriptor.initDescriptorMap();
        // Clearing sInstance makes getInstance build a new helper, so rows stored by an earlier
        // test cannot take addresses here.
        DatabaseHelper.sInstance = null;
        db = DatabaseHelper.getInstance(app);
    }

    @Test
    public void meshAddressesComeFromTheMacSkipTakenOnesAndWrapPast0x7FFE()
    {
        // With nothing taken, the address is the MAC's last two bytes plus one: 0x0B0C gives
        // 0x0B0D.
        assertEquals(0x0B0C + 1, MeshUtils.createMeshId(app, "A4:C1:38:0A:0B:0C"));
        HomeDatabaseTest.storeDevice(db, "TAKEN", "SMLm-c9", "A4:C1:38:00:7F:FD", null);
        ContentValues address = new ContentValues();
        address.put("address", 0x7FFE);
        // The TAKEN row's address is set directly to 0x7FFE, the value a MAC ending 7F:FD would
        // produce.
        db.update("devices", address, "uuid = ?", new String[]{"TAKEN"});

        // The MAC ending 7F:FD would give 0x7FFE, which is taken, so the search wraps and returns
        // 1.
        assertEquals(1, MeshUtils.createMeshId(app, "A4:C1:38:11:7F:FD"));
        // getMeshId stores the address it picks, so the next device gets the one after
        HomeDatabaseTest.storeDevice(db, "NEXT", "SMLm-c9", "A4:C1:38:22:7F:FD", null);
        // No address is stored for NEXT (null), so getMeshId creates 1 and stores it.
        assertEquals(1, MeshUtils.getMeshId(app, "NEXT", "A4:C1:38:22:7F:FD", null));
        // 1 is now taken, so the next device with the same MAC ending gets 2.
        assertEquals(2, MeshUtils.createMeshId(app, "A4:C1:38:33:7F:FD"));
        // A stored address is returned as is; the decimal string "4660" is 0x1234.
        assertEquals(0x1234, MeshUtils.getMeshId(app, "OLD", "A4:C1:38:22:7F:FD", "4660"));
    }

    @Test
    public void theMeshTurnsOnWithTheFourthMeshLightStored()
    {
        // Bluetooth is enabled and the scanner singleton cleared, so storing devices sees a fresh
        // scanner.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DeviceScanner.sInstance = null;
        HomeDatabaseTest.storeDevice(db, "REMOTE", "RCUm", null, null);
        for (int i = 1; i <= 3; i++) {
            HomeDatabaseTest.storeDevice(db, "LIGHT" + i, "SMLm-c9", null, null);
        }
        // Three lights and a remote leave the mesh off.
        assertFalse(DeviceManager.getInstance().isMeshEnabled());

        HomeDatabaseTest.storeDevice(db, "LIGHT4", "SMLm-c9", null, null);
        // Storing the fourth light turns the mesh on.
        assertTrue(DeviceManager.getInstance().isMeshEnabled());
    }
}
