package com.melmelio.gateware.resource.audio;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWResource;

/**
 * Volume and mute state of a speaker or zone.
 */
public interface IAudioResource extends IGWResource {

    AudioMuteState getMuteState();

    int getVolume();

    void setMute(boolean state, GWListener listener);

    void setVolume(int volume, GWListener listener);
}
