/*
 * A colour cycle: a list of ARGB colours, the fade between them, how long each colour is held, and
 * a preset id. The static lists are the built-in cycles; each preset id constant names one of
 * them. The constructor defaults to hard flash changes and COLOR_DURATION per colour, and the
 * sequence starts inactive.
 */
package com.melmelio.core.model;

import java.util.ArrayList;
import java.util.Arrays;

public class Sequence {

    /**
     * Preset ids 1 to 6 name the single-hue cycles; 12 names the all-colours cycle.
     */
    public static final int COLOR_SEQUENCE_RED_PRESET_ID = 1;
    public static final int COLOR_SEQUENCE_GREEN_PRESET_ID = 2;
    public static final int COLOR_SEQUENCE_BLUE_PRESET_ID = 3;
    public static final int COLOR_SEQUENCE_YELLOW_PRESET_ID = 4;
    public static final int COLOR_SEQUENCE_MAGENTA_PRESET_ID = 5;
    public static final int COLOR_SEQUENCE_CYAN_PRESET_ID = 6;
    public static final int COLOR_SEQUENCE_ALL_COLORS_PRESET_ID = 12;

    public static final int COLOR_DURATION = 8000;
    /**
     * A fade of 0 means an instant switch to the next colour; FADE_DURATION_SMOOTH is the gradual
     * choice.
     */
    public static final int FADE_DURATION_FLASH = 0;
    public static final int FADE_DURATION_SMOOTH = 2000;

    public ArrayList<Integer> colors;
    public int fadeDuration;
    public int colorDuration;
    public int preset;
    public boolean isActive = false;

    /**
     * Each hue list has eight fully opaque ARGB values. It runs from a shade next to the hue to
     * the pure hue at the fourth entry, steps back the same way, and ends on a shade past the
     * start, so the loop sweeps around the pure hue.
     */
    public static final ArrayList<Integer> COLOR_SEQUENCE_RED = new ArrayList<Integer>(Arrays.asList(
            0xFFFF0099,
            0xFFFF0066,
            0xFFFF0033,
            0xFFFF0000,
            0xFFFF0033,
            0xFFFF0066,
            0xFFFF0099,
            0xFFFF00CC
    ));

    public static final ArrayList<Integer> COLOR_SEQUENCE_YELLOW = new ArrayList<Integer>(Arrays.asList(
            0xFFFF6600,
            0xFFFF9900,
            0xFFFFCC00,
            0xFFFFFF00,
            0xFFFFCC00,
            0xFFFF9900,
            0xFFFF6600,
            0xFFFF3300
    ));

    public static final ArrayList<Integer> COLOR_SEQUENCE_GREEN = new ArrayList<Integer>(Arrays.asList(
            0xFF99FF00,
            0xFF66FF00,
            0xFF33FF00,
            0xFF00FF00,
            0xFF33FF00,
            0xFF66FF00,
            0xFF99FF00,
            0xFFCCFF00
    ));

    public static final ArrayList<Integer> COLOR_SEQUENCE_CYAN = new ArrayList<Integer>(Arrays.asList(
            0xFF00FF66,
            0xFF00FF99,
            0xFF00FFCC,
            0xFF00FFFF,
            0xFF00FFCC,
            0xFF00FF99,
            0xFF00FF66,
            0xFF00FF33
    ));

    public static final ArrayList<Integer> COLOR_SEQUENCE_BLUE = new ArrayList<Integer>(Arrays.asList(
            0xFF0099FF,
            0xFF0066FF,
            0xFF0033FF,
            0xFF0000FF,
            0xFF0033FF,
            0xFF0066FF,
            0xFF0099FF,
            0xFF00CCFF
    ));

    public static final ArrayList<Integer> COLOR_SEQUENCE_MAGENTA = new ArrayList<Integer>(Arrays.asList(
            0xFF6600FF,
            0xFF9900FF,
            0xFFCC00FF,
            0xFFFF00FF,
            0xFFCC00FF,
            0xFF9900FF,
            0xFF6600FF,
            0xFF3300FF
    ));

    /**
     * Seven entries, one per primary, secondary and white, in hue order.
     */
    public static final ArrayList<Integer> COLOR_SEQUENCE_ALL = new ArrayList<Integer>(Arrays.asList(
            0xFFFF0000, //red
            0xFFFFFF00, //yellow
            0xFF00FF00, //green
            0xFF00FFFF, //cyan
            0xFF0000FF, //blue
            0xFFFF00FF, //magenta
            0xFFFFFFFF //white
    ));

    public Sequence(ArrayList<Integer> colors, int preset) {
        // The list is kept by reference; passing one of the static lists means changes through
        // this object alter the shared constant.
        this.colors = colors;
        this.preset = preset;
        // Starts with flash changes and the default hold time; callers set other timing
        // afterwards.
        this.fadeDuration = FADE_DURATION_FLASH;
        this.colorDuration = COLOR_DURATION;
    }



}
