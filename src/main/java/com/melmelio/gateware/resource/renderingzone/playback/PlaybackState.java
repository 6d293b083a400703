/*
 * Lists the playback states with lowercase strings that getPlaybackState matches
 * case-insensitively, falling back to Invalid.
 */
package com.melmelio.gateware.resource.renderingzone.playback;

public enum PlaybackState {
    Transit("transit"),
    Playing("playing"),
    Paused("paused"),
    Stopped("stopped"),
    Invalid("invalid")
    ;
    public String state;

    PlaybackState(String st) {
        state = st;
    }

    public String state() { return state; }
}
