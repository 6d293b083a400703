/*
 * Colour, temperature and brightness triple that can be sent through an Android Parcel. The three
 * ints are written and read back in the same fixed order.
 */
package com.melmelio.core.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Preset implements Parcelable {
    public int color;
    public int temperature;
    public int brightness;

    public Preset(int color, int temperature, int brightness) {
        this.color = color;
        this.temperature = temperature;
        this.brightness = brightness;
    }

    // "Boilerplate" declaration of a Parcelable-class.
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order color, temperature, brightness must match the private Parcel constructor.
        out.writeInt(color);
        out.writeInt(temperature);
        out.writeInt(brightness);
    }

    /**
     * The creator is raw-typed, so createFromParcel returns Object and callers have to cast to
     * Preset.
     */
    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                @Override
                public Object createFromParcel(Parcel in) {
                    return new Preset(in);
                }

                @Override
                public Object[] newArray(int size) {
                    return new Preset[size];
                }
            };

    // Constructor for CREATOR.
    private Preset(Parcel in) {
        this.color = in.readInt();
        this.temperature = in.readInt();
        this.brightness = in.readInt();
    }
}
