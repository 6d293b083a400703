/*
 * Checks that SmartLEDRx.findUpdateFile picks, from a fixed FIRMWARES list, a newer firmware for
 * the same module, comparing version parts as numbers.
 */
package com.melmelio.smartledrx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmartLEDRxTest
{
    @After
    public void tearDown()
    {
        // FIRMWARES is static, so it is reset to keep the list from reaching other tests.
        SmartLEDRx.FIRMWARES = null;
    }

    @Test
    public void anUpdateIsANewerFirmwareForTheSameModuleComparedAsNumbers() throws Exception
    {
        SmartLEDRx.FIRMWARES = new String[]{"SMLm_C9_notes.txt", "SMLm_C9_SmartLEDRx_2.2.6_bpsemi_1.3.bin",
                "SMLm_C9_SmartLEDRx_2.2.11_bpsemi_1.4.bin", "SMLm_C9_SmartLEDRx_2.2.10_bpsemi_1.3.bin"};

        // For 2.2.9 on module 1.3, the answer is 2.2.10: 2.2.6 is older, 2.2.11 is for module 1.4,
        // and the text file is not a firmware. As text "10" sorts before "9", so the parts must be
        // compared as numbers.
        assertEquals("SMLm_C9_SmartLEDRx_2.2.10_bpsemi_1.3.bin", SmartLEDRx.findUpdateFile(null, 0x13, "2.2.9", "1.3"));
        // The same version is not an update, so the result is null.
        assertNull(SmartLEDRx.findUpdateFile(null, 0x13, "2.2.10", "1.3"));
    }
}
