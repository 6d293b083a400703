/*
 * One light scene for a slot index: a power state, a mode (0 for white, 1 for colour) and the
 * values for that mode.
 */
package com.melmelio.core.model;

public class Scene {
    public int index;
    public int powerState;
    public int lightMode;
    public int whiteTemperature;
    public int whiteBrightness;
    public int color;
    public int colorBrightness;

    public Scene(int index, int powerState, int lightMode, int whiteTemperature, int whiteBrightness, int color, int colorBrightness) {
        this.index = index;
        this.powerState = powerState;
        this.lightMode = lightMode;
        this.whiteTemperature = whiteTemperature;
        this.whiteBrightness = whiteBrightness;
        this.color = color;
        this.colorBrightness = colorBrightness;
    }

    public static Scene fromColor(int index, int powerState, int color, int colorBrightness) {
        // Colour mode uses lightMode 1 and sets both white fields to 0.
        return new Scene(index, powerState, 1, 0, 0, color, colorBrightness);
    }

    public static Scene fromWhiteTemperature(int index, int powerState, int whiteTemperature, int whiteBrightness) {
        // White mode uses lightMode 0 and sets the colour and colour brightness to 0.
        return new Scene(index, powerState, 0, whiteTemperature, whiteBrightness, 0, 0);
    }

}
