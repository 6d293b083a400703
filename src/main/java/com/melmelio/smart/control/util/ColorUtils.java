/*
 * Orders two colors by rounded hue, then saturation percent, then brightness percent; only the
 * sign of the result matters.
 */
package com.melmelio.smart.control.util;

import android.graphics.Color;

public class ColorUtils {

    public static int compare(int color1, int color2) {
        float[] hsv1 = new float[3];
        float[] hsv2 = new float[3];

        Color.colorToHSV(color1, hsv1);
        Color.colorToHSV(color2, hsv2);

        int b1 = Math.round(100 * hsv1[2]);
        int s1 = b1 == 0 ? 0 : Math.round(100 * hsv1[1]);
        // Rounded saturation 0, which includes brightness 0, gives hue 361, so grays sort after
        // every real hue, e.g. after red at 0.
        int h1 = s1 == 0 ? 361 : Math.round(hsv1[0]);

        int b2 = Math.round(100 * hsv2[2]);
        int s2 = b2 == 0 ? 0 : Math.round(100 * hsv2[1]);
        int h2 = s2 == 0 ? 361 : Math.round(hsv2[0]);

        if (h1 != h2) {
            return h1 - h2;
        }

        if (s1 != s2) {
            return s1 - s2;
        }

        return b1 - b2;

    }

}
