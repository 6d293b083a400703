/*
 * Answers device-level calls for a sensor by walking its child resources through
 * CommonHelper.getResourceIterator and delegating to the first one of the needed type. Connect,
 * disconnect and connection state go to the first ConnectionResource, battery level to the first
 * EnergyBatteryResource, and the on/off state to the first DoorResource or SensorResource. With no
 * matching resource, connect and disconnect report error -10001 to the listener, battery level is
 * 0, connection state is Unknown and the state is Off.
 */
package com.melmelio.gateware.sensor;

import app.feature.CommonHelper;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.Log;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWResource;
import com.melmelio.gateware.resource.connection.ConnectionResource;
import com.melmelio.gateware.resource.connection.ConnectionState;
import com.melmelio.gateware.resource.device.GWHardwareDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.device.ISensorDevice;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;
import com.melmelio.gateware.resource.sensor.DoorResource;
import com.melmelio.gateware.resource.sensor.EnergyBatteryResource;
import com.melmelio.gateware.resource.sensor.SensorResource;

import java.util.Iterator;

import org.json.JSONObject;

/**
 *
 * The SENSOR Device class
 *
 */

public class SensorDevice extends GWHardwareDevice implements ISensorDevice
{
    public final static String TAG = "AGWSensorDevice";

    public SensorDevice(JSONObject in_resource, IGWDevice in_parentDevice, GatewareManagerInterface in_gatewareManager)
    {
        super(in_resource, in_parentDevice, in_gatewareManager);
    }

    @Override
    public void connect(GWListener in_listener)
    {
        // Set only when a ConnectionResource took the request, so the error path below runs
        // exactly when none was found, and the listener hears from one side only.
        boolean bFoundResource = false;

        Iterator<IGWResource> it = CommonHelper.getResourceIterator(this);
        while (it.hasNext())
        {
            IGWResource resource = it.next();
            if (resource instanceof ConnectionResource)
            {
                ((ConnectionResource) resource).connect(in_listener);
                bFoundResource = true;
                break;
            }
        }

        if(!bFoundResource)
        {
            StringBuilder sb = CommonHelper.startBuilder("Connection on ");
            sb.append(this.getName()).append(": unable to find connection resource");
            Log.e(TAG, sb.toString());
            // -10001 is reported when the device has no connection resource, and disconnect uses
            // the same code.
            in_listener.onError(-10001, sb.toString());
        }
    }

    @Override
    public void disconnect(GWListener in_listener)
    {
        boolean bFoundResource = false;
        Iterator<IGWResource> it = CommonHelper.getResourceIterator(this);
        while (it.hasNext())
        {
            IGWResource resource = it.next();
            if (resource instanceof ConnectionResource)
            {
                ((ConnectionResource) resource).disconnect(in_listener);
                bFoundResource = true;
                break;
            }
        }

        if(!bFoundResource)
        {
            StringBuilder sb = CommonHelper.startBuilder("Disconnection on ");
            sb.append(this.getName()).append(": unable to find connection resource");
            Log.e(TAG, sb.toString());
            in_listener.onError(-10001, sb.toString());
        }
    }

    @Override
    public int getBatteryLevel()
    {
        // 0 is returned both when no battery resource exists and when the resource itself reports
        // 0, so callers cannot tell these apart from the value.
        int batteryLevel = 0;
        Iterator<IGWResource> it = CommonHelper.getResourceIterator(this);
        while (it.hasNext())
        {
            IGWResource resource = it.next();
            if(resource instanceof EnergyBatteryResource)
            {
                batteryLevel = ((EnergyBatteryResource) resource).getBatteryLevel();
                break;
            }
        }
        return batteryLevel;
    }

    @Override
    public ConnectionState getConnectionState()
    {
        ConnectionState connectionState = ConnectionState.Unknown;
        Iterator<IGWResource> it = CommonHelper.getResourceIterator(this);
        while (it.hasNext())
        {
            IGWResource resource = it.next();
            if (resource instanceof ConnectionResource)
            {
                connectionState = ((ConnectionResource) resource).getState();
                break;
            }
        }
        // The test is on the state, not on whether a resource was found, so this log also fires
        // when a ConnectionResource exists but itself reports Unknown.
        if(ConnectionState.Unknown.equals(connectionState))
        {
            StringBuilder sb = CommonHelper.startBuilder("Connection on ");
            sb.append(this.getName()).append(": unable to find connection resource");
            Log.e(TAG, sb.toString());
        }
        return connectionState;
    }

    @Override
    public SwitchBinaryState getState()
    {
        SwitchBinaryState state = SwitchBinaryState.Off;
        Iterator<IGWResource> it = CommonHelper.getResourceIterator(this);
        while (it.hasNext())
        {
            IGWResource resource = it.next();

            // The door test runs before the sensor test, so an object passing both takes the door
            // branch. The loop stops at the first resource passing either test, and later
            // resources are never consulted.
            if(resource instanceof DoorResource)
            {
                // Only the exact string "Open" maps to On; any other value, such as "Closed" or
                // "open", leaves Off.
                if(((DoorResource) resource).getOpenState().equals("Open"))
                    state = SwitchBinaryState.On;
                break;
            }

            if(resource instanceof SensorResource)
            {
                state = ((SensorResource) resource).getState();
                break;
            }
        }
        return state;
    }
}
