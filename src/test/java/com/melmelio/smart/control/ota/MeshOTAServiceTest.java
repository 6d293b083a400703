/*
 * Drives MeshOTAService's chunk loop over a 32-byte image. The controller records each write and
 * feeds it straight back to onWrite as the acknowledgement, so each packet the service sends leads
 * to the next one. A mesh_ota acknowledgement delivered by hand starts the loop. The test then
 * checks the three packets sent and the state in the last broadcast.
 */
package com.melmelio.smart.control.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeshOTAServiceTest {

    @Test
    public void anImageOfWholeChunksGoesOutAsIndexedChunksThenTheCheckPacket() {
        Application app = RuntimeEnvironment.getApplication();
        SingletonApplication.INSTANCE.init(app);
        DeviceDescriptor.initDescriptorMap();
        BluetoothManagerCompat.mBluetoothAdapter = null;
        final MeshOTAService service = Robolectric.buildService(MeshOTAService.class).create().get();
        final List<byte[]> sent = new ArrayList<>();
        service.mDevice = new Device("0a0b", "home1234", "SMLm-c9", "A4:C1:38:00:00:41", null, -60, null, new byte[]{0, 0x13});
        // The light acknowledges each packet by echoing it, as the controller reports its GATT acknowledgement
        service.mDeviceController = new TelinkMeshController(service.mDevice) {
            @Override
            public void write(String property, Object... values) {
                sent.add((byte[]) values[0]);
                // Passing each write back to onWrite is what moves the service on to its next
                // packet.
                service.onWrite(this, property, values);
            }
        };
        service.mFirmware = new byte[32];
        // 16 zero bytes are followed by 16 bytes of 7. With 16-byte chunks, chunk 0 is all zeros
        // and chunk 1 is all 7s.
        Arrays.fill(service.mFirmware, 16, 32, (byte) 7);

        // This acknowledgement of mesh_ota starts the transfer, and its first packet is chunk 0.
        service.onWrite(service.mDeviceController, "mesh_ota", new byte[]{0, 0});
        ShadowLooper.idleMainLooper();

        // There are three packets: chunk 0, chunk 1 and the closing check packet.
        assertEquals(3, sent.size());
        assertArrayEquals(new byte[]{1, 0, 7, 7}, Arrays.copyOf(sent.get(1), 4));
        // A chunk packet is 20 bytes: the index, low byte first ({1, 0} for chunk 1), then the 16
        // image bytes, then 2 more bytes.
        assertEquals(20, sent.get(1).length);
        // The check packet carries index 2, one past the last chunk, and is 4 bytes long.
        assertArrayEquals(new byte[]{2, 0}, Arrays.copyOf(sent.get(2), 2));
        assertEquals(4, sent.get(2).length);
        List<Intent> states = shadowOf(app).getBroadcastIntents();
        // The service's last broadcast carries PROGRESS_COMPLETED in its STATE extra.
        assertEquals(MeshOTAService.PROGRESS_COMPLETED, states.get(states.size() - 1).getIntExtra("STATE", 0));
    }
}
