/*
 * Immutable RGB triple, with alpha dropped, used as a map key when counting colors and for
 * Euclidean color distance. equals and hashCode compare all three channels, so colors differing
 * only in alpha are one Pixel.
 */
package com.melmelio.smart.tone.resolver.resolver;

import android.graphics.Color;

public class Pixel {

    public final int red;
    public final int green;
    public final int blue;

    public Pixel(int color) {
        // Extracts the 0–255 channels from a packed color int; alpha is discarded.
        this.red = Color.red(color);
        this.green = Color.green(color);
        this.blue = Color.blue(color);
    }

    /**
     * Values are stored as given, with no range check.
     */
    public Pixel(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }

    public int getColor() {
        // Rebuilds a fully opaque color from the three channels.
        return Color.rgb(this.red, this.green, this.blue);
    }

    public static double distanceBetween(Pixel color1, Pixel color2) {
        // Straight-line distance in RGB space: (255,0,0) to (0,0,0) is 255, and black to white is
        // about 441.67.
        return Math.sqrt(Math.pow(color1.red - color2.red, 2) + Math.pow(color1.green - color2.green, 2) + Math.pow(color1.blue - color2.blue, 2));
    }

    public double distanceFrom(Pixel pixel) {
        return distanceBetween(this, pixel);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Combines blue, green and red with multiplier 31. Equal channels give equal hashes, which
        // keeps it consistent with equals.
        result = prime * result + blue;
        result = prime * result + green;
        result = prime * result + red;
        return result;
    }

    @Override
    public boolean equals(Object object) {

        if (this == object)
            return true;

        if (object == null)
            return false;

        // Exact class match, so an instance of a subclass is never equal to a Pixel.
        if (Pixel.class != object.getClass())
            return false;

        Pixel other = (Pixel) object;

        if (blue != other.blue)
            return false;

        if (green != other.green)
            return false;

        if (red != other.red)
            return false;

        return true;
    }

    @Override
    public String toString() {
        // Formats as "12, 34, 56".
        String string = "" + red;
        string += ", " + green;
        string += ", " + blue;

        return string;
    }
}
