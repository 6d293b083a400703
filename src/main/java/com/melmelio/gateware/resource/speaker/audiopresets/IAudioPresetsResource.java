package com.melmelio.gateware.resource.speaker.audiopresets;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWResource;

import org.json.JSONArray;

/**
 * Audio presets of a speaker, played and stored by number.
 */
public interface IAudioPresetsResource extends IGWResource {

    JSONArray getAudioPresets();

    void playPreset(int preset, GWListener listener);

    void storePreset(int preset, GWListener listener);
}
