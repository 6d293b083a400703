/*
 * Exposes a switching hardware device's features by handing each call to one of its attached
 * resources. Most methods walk CommonHelper.resourceIterator(this), cast each element to
 * IGWResource and act on the first resource of the needed class, so a second resource of that
 * class is never reached. Power on and off skip the scan and use the inherited
 * switchBinaryResource field instead. When no matching resource exists, getters return a neutral
 * default (0, null, Off or Unknown), while most commands answer through the listener's onError,
 * with -10001 for the connection resource and 10004 for the others.
 */
package com.melmelio.gateware.actuator;

import app.feature.CommonHelper;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.Log;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWResource;
import com.melmelio.gateware.resource.connection.ConnectionResource;
import com.melmelio.gateware.resource.connection.ConnectionState;
import com.melmelio.gateware.resource.device.GWHardwareDevice;
import com.melmelio.gateware.resource.device.IActuatorDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.rswitch.EnergyOverloadResource;
import com.melmelio.gateware.resource.rswitch.EnergyUsageResource;
import com.melmelio.gateware.resource.rswitch.QuietModeResource;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryResource;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;
import com.melmelio.gateware.resource.schedule.SchedulesResource;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActuatorDevice extends GWHardwareDevice implements IActuatorDevice {
    /**
     * Log tag shared by the Log.e calls in this class.
     */
    public static final String TAG = "AGWActuatorDevice";

    /**
     * Builds the device from its JSON description with no options; ActuatorModule passes null as
     * parentDevice.
     */
    public ActuatorDevice( JSONObject data, IGWDevice parentDevice, GatewareManagerInterface gweManager) {
        super(data, parentDevice, gweManager);
    }

    /**
     * Variant that also carries an options object; the superclass takes options before
     * parentDevice, the reverse of this constructor's argument order.
     */
    public ActuatorDevice( JSONObject data, IGWDevice parentDevice, GatewareManagerInterface gweManager, JSONObject options) {
        super(data, options, parentDevice, gweManager);
    }

    @Override
    public void connect(GWListener listener) {
        // The flag is needed because the loop ends the same way whether it broke on a match or ran
        // out of resources; it decides whether the listener must be told about the failure below.
        boolean hasConnectionResource = false;

        Iterator<?> iterator = CommonHelper.resourceIterator(this);
        while (iterator.hasNext()) {
            IGWResource resource = (IGWResource) iterator.next();
            if (resource instanceof ConnectionResource) {
                hasConnectionResource = true;

                ((ConnectionResource)resource).connect(listener);

                // Stopping at the first ConnectionResource means the listener is driven by exactly
                // one connect call.
                break;
            }
        }

        // Without a connection resource the listener still gets an answer, onError with -10001 and
        // the device name in the message, so a caller waiting on the callback is not left hanging.
        if (!hasConnectionResource) {
            Log.e(TAG, "Connection on " + getName() + ": unable to find connection resource");

            listener.onError(-10001, "Connection on " + getName() + ": unable to find connection resource");
        }
    }

    @Override
    public void disconnect(GWListener listener) {
        // Same search as connect, but calls disconnect on the first ConnectionResource and reports
        // -10001 when there is none.
        boolean hasConnectionResource = false;

        Iterator<?> iterator = CommonHelper.resourceIterator(this);
        while (iterator.hasNext()) {
            IGWResource resource = (IGWResource) iterator.next();
            if (resource instanceof ConnectionResource) {
                hasConnectionResource = true;

                ((ConnectionResource)resource).disconnect(listener);

                break;
            }
        }

        if (!hasConnectionResource) {
            Log.e(TAG, "Disconnection on " + getName() + ": unable to find connection resource");

            listener.onError(-10001, "Disconnection on " + getName() + ": unable to find connection resource");
        }
    }

    @Override
    public int getActiveMonitoringDuration() {
        // Returns the first EnergyUsageResource's active duration; a result of 0 can mean either a
        // real 0 or no such resource, and the caller cannot tell which.
        Iterator<?> iterator = CommonHelper.resourceIterator(this);
        while (iterator.hasNext()) {
            IGWResource resource = (IGWResource) iterator.next();
            if (resource instanceof EnergyUsageResource)
                return ((EnergyUsageResource)resource).getActiveDuration();
        }

        return 0;
    }

    @Override
    public ConnectionState getConnectionState() {
        // Unknown doubles as the not-found value, so the check below also logs when a
        // ConnectionResource exists but itself reports Unknown.
        ConnectionState state = ConnectionState.Unknown;

        Iterator<?> iterator = CommonHelper.resourceIterator(this);
        while (iterator.hasNext()) {
            IGWResource resource = (IGWResource) iterator.next();
            if (resource instanceof ConnectionResource) {
                state = ((ConnectionResource)resource).getState();

                break;
            }
        }

        if (ConnectionState.Unknown.equals(state))
            Log.e(TAG, "Connection on " + getName() + ": unable to find connection resource");

        return state;
    }

    @Override
    public int getEnergyOverload() {
        // First EnergyOverloadResource wins; 0 is returned when none is attached.
        Iterator<?> iterator = CommonHelper.resourceIterator(this);
        while (iterator.hasNext()) {
            IGWResource resource = (IGWResource) iterator.next();
            if (resource instanceof EnergyOverloadResource)
                return ((EnergyOverloadResource)resource).getEnergyOverload();
        }

        return 0;
    }

    @Override
    public int getEnergyUsage() {
        // Reads usage from the first EnergyUsageResource, the same resource that serves the
        // monitoring duration.
        Iterator<?> iterator = CommonHelper.resourceIterator(this);
        while (iterator.hasNext()) {
            IGWResource resource = (IGWResource) iterator.next();
            if (resource instanceof EnergyUsageResource)
                return ((EnergyUsageResource)resource).getEnergyUsage();
        }

        return 0;
    }

    @Override
    public SwitchBinaryState getPowerState() {
        // Off is the default, so a device without a SwitchBinaryResource reads as powered off
        // rather than failing.
        SwitchBinaryState state = SwitchBinaryState.Off;

        Iterator<?> iterator = CommonHelper.resourceIterator(this);
        while (iterator.hasNext()) {
            IGWResource resource = (IGWResource) iterator.next();
            if (resource instanceof SwitchBinaryResource) {
                state = ((SwitchBinaryResource)resource).getState();

                break;
            }
        }

        return state;
    }

    @Override
    public int getQuietMode() {
        // First QuietModeResource's value, or 0 if the device has none.
        Iterator<?> iterator = CommonHelper.resourceIterator(this);
        while (iterator.hasNext()) {
            IGWResource resource = (IGWResource) iterator.next();
            if (resource instanceof QuietModeResource)
                return ((QuietModeResource)resource).getQuietMode();
        }

        return 0;
    }

    @Override
    public JSONObject getSchedule(String scheduleReference) {
        // Null here means no SchedulesResource at all unless the resource itself returns null for
        // the reference; supportSchedules() tells the two apart.
        Iterator<?> iterator = CommonHelper.resourceIterator(this);
        while (iterator.hasNext()) {
            IGWResource resource = (IGWResource) iterator.next();
            if (resource instanceof SchedulesResource)
                return ((SchedulesResource)resource).getSchedule(scheduleReference);
        }

        return null;
    }

    @Override
    public JSONArray getSchedulesArray() {
        // Returns the whole schedule list of the first SchedulesResource, or null when there is
        // none.
        Iterator<?> iterator = CommonHelper.resourceIterator(this);
        while (iterator.hasNext()) {
            IGWResource resource = (IGWResource) iterator.next();
            if (resource instanceof SchedulesResource)
                return ((SchedulesResource)resource).getSchedulesArray();
        }

        return null;
    }

    /**
     * Synchronized on the device, so powerOn and powerOff calls on the same device reach the
     * switch resource one at a time.
     */
    @Override
    public synchronized void powerOff(GWListener listener) {
        if (switchBinaryResource != null)
            switchBinaryResource.powerOff(listener);
        else
            listener.onError(10004, "powerOff, resource SwitchBinaryResource not found");
    }

    @Override
    public synchronized void powerOn(GWListener listener) {
        // Mirrors powerOff: delegate to the inherited switch resource or report 10004 through the
        // listener.
        if (switchBinaryResource != null)
            switchBinaryResource.powerOn(listener);
        else
            listener.onError(10004, "powerOn, resource SwitchBinaryResource not found");
    }

    @Override
    public void setActiveMonitoringDuration(int value, GWListener listener) {
        // The first EnergyUsageResource gets both the value and the listener, so its callback is
        // the one the caller sees; absence is reported with 10004.
        boolean hasEnergyUsageResource = false;

        Iterator<?> iterator = CommonHelper.resourceIterator(this);
        while (iterator.hasNext()) {
            IGWResource resource = (IGWResource) iterator.next();
            if (resource instanceof EnergyUsageResource) {
                hasEnergyUsageResource = true;

                ((EnergyUsageResource)resource).setActiveDuration(value, listener);

                break;
            }
        }

        if (!hasEnergyUsageResource)
            listener.onError(10004, "powerOff, resource EnergyUsageResource not found");
    }

    @Override
    public void setPlugSchedule( String scheduleReference, boolean enable, JSONObject data, GWListener listener) {
        // Sends the plug schedule to the first SchedulesResource; the difference from setSchedule
        // lies only in which method of that resource is called.
        boolean hasSchedulesResource = false;

        Iterator<?> iterator = CommonHelper.resourceIterator(this);
        while (iterator.hasNext()) {
            IGWResource resource = (IGWResource) iterator.next();
            if (resource instanceof SchedulesResource) {
                hasSchedulesResource = true;

                ((SchedulesResource)resource).setPlugSchedule(scheduleReference, enable, data, listener);

                break;
            }
        }

        if (!hasSchedulesResource)
            listener.onError(10004, "setPlugSchedule(), resource SchedulesResource not found");
    }

    @Override
    public void setQuietMode(int value, GWListener listener) {
        // Passes value and listener to the first QuietModeResource and stops there.
        Iterator<?> iterator = CommonHelper.resourceIterator(this);
        while (iterator.hasNext()) {
            IGWResource resource = (IGWResource) iterator.next();
            if (resource instanceof QuietModeResource) {
                ((QuietModeResource)resource).setQuietMode(value, listener);

                break;
            }
        }
    }

    @Override
    public void setSchedule(String scheduleReference, boolean enable, JSONObject data, GWListener listener) {
        // Same lookup as setPlugSchedule, reporting 10004 with a setSchedule() message when no
        // SchedulesResource is attached.
        boolean hasSchedulesResource = false;

        Iterator<?> iterator = CommonHelper.resourceIterator(this);
        while (iterator.hasNext()) {
            IGWResource resource = (IGWResource) iterator.next();
            if (resource instanceof SchedulesResource) {
                hasSchedulesResource = true;

                ((SchedulesResource)resource).setSchedule(scheduleReference, enable, data, listener);

                break;
            }
        }

        if (!hasSchedulesResource)
            listener.onError(10004, "setSchedule(), resource SchedulesResource not found");
    }

    @Override
    public boolean supportSchedules() {
        // True as soon as one SchedulesResource is found, which is the case where the schedule
        // getters above can return data.
        Iterator<?> iterator = CommonHelper.resourceIterator(this);
        while (iterator.hasNext()) {
            if ((IGWResource) iterator.next() instanceof SchedulesResource)
                return true;
        }

        return false;
    }

}
