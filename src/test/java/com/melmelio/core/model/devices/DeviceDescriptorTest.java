/*
 * Checks the model lookup in both directions. By name, DeviceDescriptor's map is filled by
 * initDescriptorMap once the application singleton is set. From the two advertised product-id
 * bytes, Device.getModelNameFromProductId returns the model name.
 */
package com.melmelio.core.model.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melmelio.core.SingletonApplication;
import com.melmelio.core.model.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceDescriptorTest
{
    @Test
    public void modelsAreFoundByNameAndByAdvertisedProductId()
    {
        SingletonApplication.INSTANCE.init(RuntimeEnvironment.getApplication());
        DeviceDescriptor.initDescriptorMap();

        // A known name yields its descriptor subclass, and an unknown name yields null rather than
        // throwing.
        assertTrue(DeviceDescriptor.getDeviceDescriptor("ESMP-Bm10-FR") instanceof PlugMeshFR);
        assertNull(DeviceDescriptor.getDeviceDescriptor("unknown"));
        // bit 4 of the first byte is not part of the id
        assertEquals("ESMP-Bm10-FR", Device.getModelNameFromProductId(new byte[]{0x10, 0x62}));
        // This is the same model that the mesh controller test builds with product id 0x00, 0x13,
        // so 0x10 and 0x00 lead to the same name.
        assertEquals("SMLm-c9", Device.getModelNameFromProductId(new byte[]{0x10, 0x13}));
        assertEquals("GENLm", Device.getModelNameFromProductId(new byte[]{0x00, (byte) 0xFE}));
    }
}
