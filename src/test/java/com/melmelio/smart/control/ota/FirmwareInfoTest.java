/*
 * Checks how FirmwareInfo compares version strings and which shipped firmware image it picks for a
 * plug model.
 */
package com.melmelio.smart.control.ota;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.melmelio.core.SingletonApplication;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FirmwareInfoTest {

    @Test
    public void versionsCompareAsNumbersPartByPart() {
        // 1.10 is newer than 1.9 because the parts compare as numbers (10 > 9), not as text.
        assertEquals(1, FirmwareInfo.compare("1.10", "1.9"));
        assertEquals(-1, FirmwareInfo.compare("1.4", "2"));
        // A missing part counts as zero, so 1.2 equals 1.2.0. A null version compares as 0 against
        // 1.0.
        assertEquals(0, FirmwareInfo.compare("1.2", "1.2.0"));
        assertEquals(0, FirmwareInfo.compare(null, "1.0"));
    }

    @Test
    public void aPlugFindsTheShippedImageOfItsModelSuffixAndItIsNewerThanAnOlderPlug() {
        // The application singleton and the descriptor map are set up before FirmwareInfo.get
        // looks up the plug's model.
        SingletonApplication.INSTANCE.init(RuntimeEnvironment.getApplication());
        DeviceDescriptor.initDescriptorMap();
        Device plug = new Device("P-0001", "Plug", "KSMP-B16-FR");
        FirmwareInfo info = FirmwareInfo.get(RuntimeEnvironment.getApplication(), plug);

        // The model KSMP-B16-FR resolves to the image for SMP-B16-FR, which is its name without
        // the leading K.
        assertEquals("SMP-B16-FR", info.modelName);
        // Together, these two lines fix the shipped version: newer than 1.9 and equal to 2.0,
        // compared part by part.
        assertEquals(1, FirmwareInfo.compare(info.version, "1.9"));
        assertEquals(0, FirmwareInfo.compare(info.version, "2.0"));
    }
}
