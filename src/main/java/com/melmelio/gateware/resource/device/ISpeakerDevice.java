/*
 * Adds to the hardware-info contract a link to an IRenderingZoneDevice, a master flag, and getters
 * and commands for volume, mute, source, channel mapping and presets. Commands return void and
 * deliver their outcome through a GWListener.
 */
package com.melmelio.gateware.resource.device;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.audio.AudioMuteState;
import com.melmelio.gateware.resource.speaker.mediainput.SourceState;

import org.json.JSONArray;

public interface ISpeakerDevice extends IGWHardwareDevice {

    String PRESSET_TITLE = "title";
    String PRESSET_CREATOR = "creator";
    String PRESSET_URI = "uri";
    String PRESSET_ID = "id";
    String PRESSET_THUMBNAIL_URI = "thumbnail_uri";

    String CHANNEL_LEFT = "left";
    String CHANNEL_RIGHT = "right";

    IRenderingZoneDevice getRenderingZone();

    boolean isMaster();

    AudioMuteState getMuteState();

    SourceState[] getAvailableSource();

    int getVolume();

    String[] getChannelMapping();

    JSONArray getAudioPresets();

    /**
     * IGWDevice also declares this, so repeating it adds no new method.
     */
    String getIpAddress();

    void playPreset(int presetId, GWListener listener);

    void setVolume(int volume, GWListener gwListener);

    void setMute(boolean isMute, GWListener gwListener);

    void setSource(int sourceId, GWListener gwListener);

    void storePreset(int id, GWListener gwListener);

    void setChannelMapping(String[] mapping, GWListener gwListener);

    /**
     * These are the same two flags that IRenderingZoneDevice declares.
     */
    boolean reachableChanged();

    boolean relationChanged();
}
