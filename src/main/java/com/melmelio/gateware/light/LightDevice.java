/*
 * Controls a light whose abilities come from the child resources attached to it. Getters scan the
 * resource list for the first resource of one type and read from it, falling back to a fixed
 * default when none is attached. Most setters forward their arguments and listener to the first
 * matching resource, or report error 10004 to the listener when none exists; powerOn and powerOff
 * instead use the inherited switchBinaryResource field. The support checks scan the same list and
 * only report whether a matching resource is present. Every public method is synchronized on the
 * device.
 */
package com.melmelio.gateware.light;

import android.graphics.Color;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.Log;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWResource;
import com.melmelio.gateware.resource.brightness.BrightnessResource;
import com.melmelio.gateware.resource.colour.ColorAnimationResource;
import com.melmelio.gateware.resource.colour.ColorModeResource;
import com.melmelio.gateware.resource.colour.ColourRGBResource;
import com.melmelio.gateware.resource.colour.IColorAnimationResource;
import com.melmelio.gateware.resource.colour.IColourRGBResource;
import com.melmelio.gateware.resource.device.ColorMode;
import com.melmelio.gateware.resource.device.GWHardwareDevice;
import com.melmelio.gateware.resource.device.IBridgeDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.device.ILightDevice;
import com.melmelio.gateware.resource.preset.PresetResource;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryResource;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;
import com.melmelio.gateware.resource.schedule.SchedulesResource;
import com.melmelio.gateware.resource.temperature.ITemperatureResource;
import com.melmelio.gateware.resource.temperature.TemperatureResource;

import org.json.JSONArray;
import org.json.JSONObject;

public class LightDevice extends GWHardwareDevice implements ILightDevice
{
    public static final String TAG = "AGWLightDevice";

    /**
     * Builds a light with no configuration object; GWHardwareDevice receives only resource, parent
     * and manager.
     */
    public LightDevice(JSONObject resource, IGWDevice parent, GatewareManagerInterface gatewareManager)
    {
        super(resource, parent, gatewareManager);
    }

    /**
     * Forwards the configuration object, which GWHardwareDevice takes as its second argument,
     * ahead of parent.
     */
    public LightDevice(JSONObject resource, IGWDevice parent, GatewareManagerInterface gatewareManager, JSONObject configuration)
    {
        super(resource, configuration, parent, gatewareManager);
    }

    /**
     * Adds no behaviour of its own; each resource is handled exactly as GWHardwareDevice handles
     * it.
     */
    @Override
    public void handleResource(IGWResource resource)
    {
        super.handleResource(resource);
    }

    @Override
    public synchronized IBridgeDevice getBridge()
    {
        IBridgeDevice bridge = null;

        // Matches any child resource that itself implements IBridgeDevice, and the first one in
        // map iteration order is returned.
        for (IGWResource resource : getResourceList().values())
        {
            if (resource instanceof IBridgeDevice)
            {
                bridge = (IBridgeDevice)resource;
                break;
            }
        }

        // A missing bridge is logged with the device name and null is returned, so callers must
        // check for null.
        if (bridge == null)
        {
            Log.e(TAG, "Get bridge on " + getName() + ": unable to find bridge resource");
        }

        return bridge;
    }

    @Override
    public synchronized int getBrightness()
    {
        // Defaults to 100 when no BrightnessResource is attached, so a caller cannot tell a
        // missing resource from a reported value of 100.
        int brightness = 100;

        for (IGWResource resource : getResourceList().values())
        {
            if (resource instanceof BrightnessResource)
            {
                brightness = ((BrightnessResource)resource).getBrightness();
                break;
            }
        }

        return brightness;
    }

    @Override
    public synchronized int getColor()
    {
        // Color.RED, a packed ARGB int, is the fallback when no ColourRGBResource is attached.
        int color = Color.RED;

        for (IGWResource resource : getResourceList().values())
        {
            if (resource instanceof ColourRGBResource)
            {
                color = ((ColourRGBResource) resource).getColor();
                break;
            }
        }

        return color;
    }

    @Override
    public synchronized ColorMode getColorMode()
    {
        // ColorMode.Unknown is returned only when no ColorModeResource is attached, or when that
        // resource itself reports it.
        ColorMode colorMode = ColorMode.Unknown;

        for (IGWResource resource : getResourceList().values())
        {
            if (resource instanceof ColorModeResource)
            {
                colorMode = ((ColorModeResource)resource).getColorMode();
                break;
            }
        }

        return colorMode;
    }

    @Override
    public synchronized SwitchBinaryState getPowerState()
    {
        // Off is also the answer when no SwitchBinaryResource is attached, which reads the same as
        // a light that is really off.
        SwitchBinaryState powerState = SwitchBinaryState.Off;

        for (IGWResource resource : getResourceList().values())
        {
            if (resource instanceof SwitchBinaryResource)
            {
                powerState = ((SwitchBinaryResource)resource).getState();
                break;
            }
        }

        return powerState;
    }

    @Override
    public synchronized JSONObject getSchedule(String scheduleType)
    {
        // Null means no SchedulesResource is attached; otherwise the result is whatever that
        // resource returns for scheduleType.
        JSONObject schedule = null;

        for (IGWResource resource : getResourceList().values())
        {
            if (resource instanceof SchedulesResource)
            {
                schedule = ((SchedulesResource) resource).getSchedule(scheduleType);
                break;
            }
        }

        return schedule;
    }

    @Override
    public synchronized JSONArray getSchedulesArray()
    {
        // Same lookup as getSchedule, but returns the resource's whole schedule array, or null
        // with no SchedulesResource.
        JSONArray schedule = null;

        for (IGWResource resource : getResourceList().values())
        {
            if (resource instanceof SchedulesResource)
            {
                schedule = ((SchedulesResource) resource).getSchedulesArray();
                break;
            }
        }

        return schedule;
    }

    @Override
    public synchronized int getTemperature()
    {
        // Uses the same fallback of 100 as getBrightness when no TemperatureResource is attached.
        int temperature = 100;

        for (IGWResource resource : getResourceList().values())
        {
            if (resource instanceof TemperatureResource)
            {
                temperature = ((TemperatureResource)resource).getTemperature();
                break;
            }
        }

        return temperature;
    }

    @Override
    public synchronized void powerOff(GWListener listener)
    {
        // Uses the inherited switchBinaryResource field rather than scanning the resource list;
        // when that field is null the listener gets error 10004, so the listener must be non-null
        // in that case.
        if (null != switchBinaryResource)
        {
            switchBinaryResource.powerOff(listener);
        }
        else
        {
            listener.onError(10004,
                             "powerOff, resource SwitchBinaryResource not found");
        }
    }

    @Override
    public synchronized void powerOn(GWListener listener)
    {
        // Mirrors powerOff: forwards to the same field, or reports 10004 when it is null.
        if (null != switchBinaryResource)
        {
            switchBinaryResource.powerOn(listener);
        }
        else
        {
            listener.onError(10004,
                             "powerOn, resource SwitchBinaryResource not found");
        }
    }

    @Override
    public synchronized void restorePreset(int presetIndex, GWListener listener)
    {
        // found separates a missing PresetResource from a forwarded call; after forwarding,
        // success or failure is reported by the resource, not here.
        boolean found = false;

        for (IGWResource resource : getResourceList().values())
        {
            if (resource instanceof PresetResource)
            {
                found = true;
                ((PresetResource) resource).restorePreset(presetIndex, listener);
                break;
            }
        }

        if (!found)
        {
            listener.onError(10004,
                             "restorePreset, resource PresetResource not found");
        }
    }

    @Override
    public synchronized void setBrightness(int brightness, GWListener listener)
    {
        // The brightness value is passed through unchecked, so any range rule is left to
        // BrightnessResource.
        boolean found = false;

        for (IGWResource resource : getResourceList().values())
        {
            if (resource instanceof BrightnessResource)
            {
                found = true;
                ((BrightnessResource)resource).setBrightness(brightness, listener);
                break;
            }
        }

        if (!found)
        {
            listener.onError(10004,
                             "setBrightness, resource BrightnessResource not found");
        }
    }

    @Override
    public synchronized void setColor(int color, GWListener listener)
    {
        // color is a packed int in the same form getColor returns; only the first
        // ColourRGBResource receives it.
        boolean found = false;

        for (IGWResource resource : getResourceList().values())
        {
            if (resource instanceof ColourRGBResource)
            {
                found = true;
                ((ColourRGBResource) resource).setColor(color, listener);
                break;
            }
        }

        if (!found)
        {
            listener.onError(10004,
                             "setColor, resource ColourRGBResource not found");
        }
    }

    @Override
    public synchronized void setColorAnimation(int[] rgbs, int interval, int repeat, GWListener listener)
    {
        // rgbs, interval and repeat are forwarded unchanged; the only check made here is that a
        // ColorAnimationResource exists.
        boolean found = false;

        for (IGWResource resource : getResourceList().values())
        {
            if (resource instanceof ColorAnimationResource)
            {
                found = true;
                ((ColorAnimationResource)resource).setColorAnimation(rgbs, interval, repeat, listener);
                break;
            }
        }

        if (!found)
        {
            listener.onError(10004,
                             "setColorAnimation, resource ColorAnimationResource not found");
        }
    }

    @Override
    public synchronized void setColorAnimationWifiLight(int cycleTime, int transitionTime, int holdTime, GWListener listener)
    {
        // Targets the same ColorAnimationResource as setColorAnimation, but with cycle, transition
        // and hold times instead of a colour list.
        boolean found = false;

        for (IGWResource resource : getResourceList().values())
        {
            if (resource instanceof ColorAnimationResource)
            {
                found = true;
                ((ColorAnimationResource)resource).setColorAnimationWifiLight(cycleTime, transitionTime, holdTime, listener);
                break;
            }
        }

        if (!found)
        {
            listener.onError(10004,
                             "setColorAnimationWifiLight, resource ColorAnimationResource not found");
        }
    }

    @Override
    public synchronized void setSchedule(String scheduleType, boolean isTimedBased, JSONObject payload, GWListener listener)
    {
        // The payload and isTimedBased flag reach the first SchedulesResource without being
        // inspected here.
        boolean found = false;

        for (IGWResource resource : getResourceList().values())
        {
            if (resource instanceof SchedulesResource)
            {
                found = true;
                ((SchedulesResource)resource).setSchedule(scheduleType, isTimedBased, payload, listener);
                break;
            }
        }

        if (!found)
        {
            listener.onError(10004,
                             "setSchedule(), resource SchedulesResource not found");
        }
    }

    @Override
    public synchronized void setTemperature(int temperature, GWListener listener)
    {
        // Same dispatch pattern as setBrightness, aimed at the TemperatureResource class.
        boolean found = false;

        for (IGWResource resource : getResourceList().values())
        {
            if (resource instanceof TemperatureResource)
            {
                found = true;
                ((TemperatureResource)resource).setTemperature(temperature, listener);
                break;
            }
        }

        if (!found)
        {
            listener.onError(10004,
                             "setTemperature, resource TemperatureResource not found");
        }
    }

    @Override
    public synchronized void storePreset(int presetIndex, GWListener listener)
    {
        // Pairs with restorePreset: both address the first PresetResource found with the same
        // presetIndex.
        boolean found = false;

        for (IGWResource resource : getResourceList().values())
        {
            if (resource instanceof PresetResource)
            {
                found = true;
                ((PresetResource)resource).storePreset(presetIndex, listener);
                break;
            }
        }

        if (!found)
        {
            listener.onError(10004,
                             "storePreset, resource PresetResource not found");
        }
    }

    @Override
    public synchronized boolean supportColorAnimation()
    {
        // Matches the IColorAnimationResource interface, while setColorAnimation and
        // setColorAnimationWifiLight look for the ColorAnimationResource class.
        boolean supportColorAnimation = false;

        for (IGWResource resource : getResourceList().values())
        {
            if (resource instanceof IColorAnimationResource)
            {
                supportColorAnimation = true;
                break;
            }
        }

        return supportColorAnimation;
    }

    @Override
    public synchronized boolean supportColorRGB()
    {
        // Matches the IColourRGBResource interface, while getColor and setColor look for the
        // ColourRGBResource class.
        boolean supportColorRGB = false;

        for (IGWResource resource : getResourceList().values())
        {
            if (resource instanceof IColourRGBResource)
            {
                supportColorRGB = true;
                break;
            }
        }

        return supportColorRGB;
    }

    @Override
    public synchronized boolean supportSchedules()
    {
        // Uses the same SchedulesResource type as getSchedule, getSchedulesArray and setSchedule,
        // so true means those calls find a resource.
        boolean supportSchedules = false;

        for (IGWResource resource : getResourceList().values())
        {
            if (resource instanceof SchedulesResource)
            {
                supportSchedules = true;
                break;
            }
        }

        return supportSchedules;
    }

    @Override
    public synchronized boolean supportTemperature()
    {
        // Matches the ITemperatureResource interface, while getTemperature and setTemperature look
        // for the TemperatureResource class.
        boolean supportTemperature = false;

        for (IGWResource resource : getResourceList().values())
        {
            if (resource instanceof ITemperatureResource)
            {
                supportTemperature = true;
                break;
            }
        }

        return supportTemperature;
    }
}
