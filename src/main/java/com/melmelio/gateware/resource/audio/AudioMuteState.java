package com.melmelio.gateware.resource.audio;

/**
 * @ingroup GWAudio
 * @brief Describes the current mute state of the audio of the device.
 *
 * The mute state is provided in the IAudioResource interface.
 * @sa IAudioResource
 */
public enum AudioMuteState {

    /**
     * Audio is currently muted from the device.
     *
     * @sa IAudioResource#setMute(boolean, GWListener)
     * @sa IAudioResource#getMuteState()
     */
    Muted,

    /**
     * Audio is not currently muted from the device.
     *
     * @sa IAudioResource#setMute(boolean, GWListener)
     * @sa IAudioResource#getMuteState()
     */
    Unmuted;
}
