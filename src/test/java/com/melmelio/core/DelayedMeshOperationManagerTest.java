/*
 * Stores two devices in a fresh database and checks which of them get a pending mesh operation.
 * The first setOperations queues only the mesh light, not the plug. An added and a removed
 * operation must then still be in effect after clearOperations and a new setOperations, which
 * together act like a new start of the process.
 */
package com.melmelio.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.HomeDatabaseTest;
import com.melmelio.core.model.devices.DeviceDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DelayedMeshOperationManagerTest
{
    @Test
    public void pendingMeshOperationsOutliveTheProcess()
    {
        Application app = RuntimeEnvironment.getApplication();
        SingletonApplication.INSTANCE.init(app);
        DeviceDescriptor.initDescriptorMap();
        // Nulling the singleton makes getInstance build a new helper for this test's application.
        DatabaseHelper.sInstance = null;
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        HomeDatabaseTest.storeDevice(db, "MESHLIGHT", "SMLm-c9", null, null);
        HomeDatabaseTest.storeDevice(db, "PLUG", "AWOXPLUG", null, null);
        DelayedMeshOperationManager.clearOperations();

        // the first start queues every mesh device of the home
        DelayedMeshOperationManager.setOperations(app);
        assertTrue(DelayedMeshOperationManager.checkOperation("MESHLIGHT"));
        // The AWOXPLUG model gets no operation, so only mesh models are queued.
        assertFalse(DelayedMeshOperationManager.checkOperation("PLUG"));

        DelayedMeshOperationManager.addOperation(app, "OTHERLIGHT");
        DelayedMeshOperationManager.removeOperation(app, "MESHLIGHT");
        // Clearing and setting again acts like a restart: OTHERLIGHT must come back and MESHLIGHT
        // must stay removed.
        DelayedMeshOperationManager.clearOperations();
        DelayedMeshOperationManager.setOperations(app);

        assertTrue(DelayedMeshOperationManager.checkOperation("OTHERLIGHT"));
        assertFalse(DelayedMeshOperationManager.checkOperation("MESHLIGHT"));
    }
}
