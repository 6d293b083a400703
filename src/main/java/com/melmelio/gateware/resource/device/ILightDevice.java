package com.melmelio.gateware.resource.device;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Switchable light with brightness, white temperature, RGB colour, colour sequences, presets and
 * schedules. Every action reports its outcome through the given GWListener.
 */
public interface ILightDevice extends IGWHardwareDevice, ISwitchableDevice {

    /**
     * @return the bridge the light belongs to, or null
     */
    IBridgeDevice getBridge();

    int getBrightness();

    int getColor();

    ColorMode getColorMode();

    SwitchBinaryState getPowerState();

    JSONObject getSchedule(String scheduleType);

    JSONArray getSchedulesArray();

    int getTemperature();

    void restorePreset(int presetIndex, GWListener gwListener);

    void storePreset(int presetIndex, GWListener gwListener);

    void setBrightness(int brightness, GWListener gwListener);

    void setColor(int color, GWListener gwListener);

    void setColorAnimation(int[] rgbs, int interval, int repeat, GWListener gwListener);

    void setColorAnimationWifiLight(int cycleTime, int transitionTime, int holdTime, GWListener gwListener);

    void setSchedule(String scheduleType, boolean isTimedBased, JSONObject payload, GWListener gwListener);

    void setTemperature(int temperature, GWListener gwListener);

    boolean supportColorAnimation();

    boolean supportColorRGB();

    boolean supportSchedules();

    boolean supportTemperature();
}
