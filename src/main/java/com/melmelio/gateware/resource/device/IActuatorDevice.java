/*
 * Adds to the hardware-info and switchable contracts int readings, connection and power state, and
 * schedule lookup. Every command returns void and takes a GWListener, so the caller gets its
 * outcome only through that listener.
 */
package com.melmelio.gateware.resource.device;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.connection.ConnectionState;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IActuatorDevice extends IGWHardwareDevice, ISwitchableDevice {

    int getEnergyUsage();

    int getEnergyOverload();

    int getQuietMode();

    int getActiveMonitoringDuration();

    ConnectionState getConnectionState();

    SwitchBinaryState getPowerState();

    /**
     * IGWDevice also declares this, so repeating it here adds no new method.
     */
    String getRoutePath();

    boolean supportSchedules();

    JSONArray getSchedulesArray();

    JSONObject getSchedule(String scheduleId);

    void connect(GWListener gwListener);

    void disconnect(GWListener gwListener);

    void setActiveMonitoringDuration(int duration, GWListener gwListener);

    void setQuietMode(int state, GWListener gwListener);

    /**
     * It has the same parameter list as setSchedule below, and only the implementing class decides
     * how the two differ.
     */
    void setPlugSchedule(String scheduleId, boolean isEnable, JSONObject schedule, GWListener gwListener);

    void setSchedule(String scheduleId, boolean isEnable, JSONObject schedule, GWListener gwListener);

}
