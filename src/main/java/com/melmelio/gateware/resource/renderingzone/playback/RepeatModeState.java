/*
 * Lists repeat modes, each paired with the lowercase string returned by mode().
 */
package com.melmelio.gateware.resource.renderingzone.playback;

public enum RepeatModeState {
    None("none"),
    All("all"),
    One("one")
    ;
    public String mode;

    RepeatModeState(String mode) {
        this.mode = mode;
    }

    public String mode() { return mode; }
}
