package com.melmelio.smart.control.plidge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.AppRun;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.Gateware;

/**
 * A Plidge (plug bridge) found by the gateware stand-in: its screen polls the live consumption
 * through BluefiController and its gateware controller, its button switches it and follows it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlidgeMainFragmentTest
{
    private static final String DI = "L4HActuator_5CCF7F0A0B0D";

    @After
    public void tearDown()
    {
        BluetoothManagerCompat.mBluetoothAdapter = null;
        DeviceScanner.sInstance = null;
        DeviceManager.sInstance = null;
    }

    @Test
    public void theScreenShowsThePolledConsumptionAndSwitchesThePlidge() throws Exception
    {
        // the stand-in's plug reports the legacy product id of a Plidge (PlugBridgeFR)
        Gateware.device(DI).getJSONArray("links").getJSONObject(0).put("mnmo", "0x0400");
        Gateware.setState(DI, "gw.r.energy.usage", new JSONObject().put("power", 15));
        AppRun.startGateware();

        DeviceItem item = new DeviceItem(DeviceManager.getInstance().getDeviceByUUID("5CCF7F0A0B0D"));
        item.displayName = "Plidge";
        DeviceControlActivity activity = Robolectric.buildActivity(DeviceControlActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DeviceControlActivity.class).putExtra("item", item)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // 15 from the gateway, scaled by 100 then shown divided by 1000
        assertEquals("Consumption: 1.5", ((TextView) activity.findViewById(R.id.instant_consumption_label)).getText().toString());

        Gateware.setState(DI, "gw.r.energy.usage", new JSONObject().put("power", 42));
        ShadowLooper.idleMainLooper(PlidgeMainFragment.DELAY, TimeUnit.MILLISECONDS);
        assertEquals("Consumption: 4.2", ((TextView) activity.findViewById(R.id.instant_consumption_label)).getText().toString());
        // the bar on its log scale of 1..4000: ln(4.2 + 1) / (ln 4000 / 3999) + 1
        assertEquals(795, ((SeekBar) activity.findViewById(R.id.instant_consumption_bar)).getProgress());

        // switched on at the device: the button follows (the broadcast names the app's Application)
        Gateware.setState(DI, "oic.r.switch.binary", new JSONObject().put("value", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((FloatingActionButton) activity.findViewById(R.id.power_state)).getDrawable().getLevel());

        activity.findViewById(R.id.power_state).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Gateware.device(DI).getJSONArray("links").getJSONObject(1).getInt("value"));
    }
}
