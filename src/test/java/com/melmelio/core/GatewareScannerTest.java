package com.melmelio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.ModuleInterface;
import com.melmelio.gateware.light.LightDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The gateware's native library is absent: Robolectric instruments its SWIG wrappers so that their
 * native methods do nothing, and the test hands the observe events to the modules itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.melmelio.jawGateware")
public class GatewareScannerTest
{
    @Test
    public void anObservedWifiLightBecomesADeviceOfItsModel() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        SingletonApplication.INSTANCE.init(app);
        DeviceDescriptor.initDescriptorMap();
        GatewareManager.LIBRARY_LOADED = true;
        DeviceScanner.sInstance = null;
        final List<Device> scanned = new ArrayList<>();
        DeviceScanner scanner = DeviceScanner.getInstance();
        scanner.registerOnScanListener(new DeviceScanner.OnScanListener() {
            @Override public void onScan(DeviceScanner s, Device device) { scanned.add(device); }
            @Override public void onScanStarted(DeviceScanner s) {}
            @Override public void onScanFinished(DeviceScanner s) {}
        });
        scanner.startGatewareScan();
        GatewareManager manager = scanner.mGatewareScanner.getGatewareManager();

        String event = "{'event':'add','href':'/v1/devices/L4HLight_5CCF7F0A0B0C','message':{"
                + "'routes':{'main':{'ip':'127.0.0.1','path':'local'}},'state':{"
                + "'rt':'oic.d.light','href':'/v1/devices/L4HLight_5CCF7F0A0B0C','di':'L4HLight_5CCF7F0A0B0C',"
                + "'n':'Desk lamp','provider':'L4HLight','rc':1,'links':["
                + "{'rt':'oic.wk.p','href':'info','mnmo':'0x0443','mnfv':'1.2.3'},"
                + "{'rt':'oic.r.switch.binary','href':'power','value':1},"
                + "{'rt':'oic.r.light.dimming','href':'dimming','dimmingSetting':64,'range':[0,128]},"
                + "{'rt':'oic.r.colour.rgb','href':'colour','rgbValue':[255,0,0]}]}}}";
        for (ModuleInterface module : manager.modules) {
            module.dispatchResponse(new JSONObject(event));
        }
        shadowOf(Looper.getMainLooper()).idle();

        IGWDevice gwDevice = manager.getDeviceByReference("/v1/devices/L4HLight_5CCF7F0A0B0C");
        assertTrue(gwDevice instanceof LightDevice);
        LightDevice light = (LightDevice) gwDevice;
        assertEquals(SwitchBinaryState.On, light.getPowerState());
        assertEquals(50, light.getBrightness());
        assertTrue(light.supportColorRGB());
        assertEquals(1, scanned.size());
        Device device = scanned.get(0);
        assertEquals("5CCF7F0A0B0C", device.uuid);
        assertEquals("ESMLw-c9-E27", device.modelName);
        assertEquals("Desk lamp", device.friendlyName);
    }
}
