/*
 * Orders presets by ascending id, returning the difference of the two ids.
 */
package com.melmelio.smart.control.lights;

import android.support.annotation.NonNull;

public class Preset implements Comparable<Preset> {

    public int id;

    public Preset(int id) {
        this.id = id;
    }

    @Override
    public int compareTo(@NonNull Preset another) {
        return this.id - another.id;
    }
}
