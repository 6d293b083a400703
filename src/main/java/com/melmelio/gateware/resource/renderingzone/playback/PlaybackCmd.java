/*
 * Declares the three playback commands Play, Pause and Stop.
 */
package com.melmelio.gateware.resource.renderingzone.playback;

public enum PlaybackCmd {
    Play,
    Pause,
    Stop;

    PlaybackCmd() {
    }
}
