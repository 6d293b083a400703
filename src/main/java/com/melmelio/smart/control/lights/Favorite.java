/*
 * Holds one saved light setting: either white (lightMode 0, temperature and brightness) or color
 * (lightMode 1, color and color brightness). The two factories set id -1 and fill the unused
 * mode's fields with zeros. Sorting puts color favorites before white ones.
 */
package com.melmelio.smart.control.lights;

import android.support.annotation.NonNull;

import com.melmelio.smart.control.util.ColorUtils;

public class Favorite implements Comparable<Favorite> {
    public long id;
    public String uuid;
    public String name;
    public int lightMode;
    public int whiteBrightness;
    public int whiteTemperature;
    public int color;
    public int colorBrightness;

    public Favorite(long id, String uuid, String name, int lightMode, int whiteTemperature, int whiteBrightness, int color, int colorBrightness) {
        this.id = id;
        this.uuid = uuid;
        this.name = name;
        this.lightMode = lightMode;
        this.whiteTemperature = whiteTemperature;
        this.whiteBrightness = whiteBrightness;
        this.color = color;
        this.colorBrightness = colorBrightness;
    }

    
    public static Favorite fromWhiteTemperature(String uuid, String name, int whiteTemperature, int whiteBrightness) {

        Favorite favorite = new Favorite(-1, uuid, name, 0, whiteTemperature, whiteBrightness, 0x0, 0);
        return favorite;
    }
    
    public static Favorite fromColor(String uuid, String name, int color, int colorBrightness) {
        Favorite favorite = new Favorite(-1, uuid, name, 1, 0, 0, color, colorBrightness);
        return favorite;
    }


    /**
     * Colors rank before whites. Whites sort by descending temperature: this 3000 against other
     * 5000 returns 2000, placing the 3000 one after. Colors defer to ColorUtils.compare, and any
     * other lightMode compares equal.
     */
    @Override
    public int compareTo(@NonNull Favorite otherFavorite) {
        if (lightMode == 0) {
            if (otherFavorite.lightMode == 0) {
                return otherFavorite.whiteTemperature - whiteTemperature;
            } else if (otherFavorite.lightMode == 1) {
                return 1;
            }

        } else if (lightMode == 1) {
            if (otherFavorite.lightMode == 0) {
                return -1;
            } else if (otherFavorite.lightMode == 1) {
                return ColorUtils.compare(this.color, otherFavorite.color);
            }
        }
        return 0;
    }
}
