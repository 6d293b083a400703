/*
 * Marks a pixel for skipping when its distance from a fixed reference color is above a threshold,
 * so only pixels close to that color pass.
 */
package com.melmelio.smart.tone.resolver.resolver.interceptors;

import com.melmelio.smart.tone.resolver.resolver.Pixel;

public class ColorInterceptor implements PixelInterceptor {

    public Pixel mPixel;
    public int mJnd;
    public static final int DEFAULT_JND = 3;

    public ColorInterceptor(int r, int g, int b) {
        mPixel = new Pixel(r, g, b);
        mJnd = DEFAULT_JND;
    }

    public ColorInterceptor(Pixel pixel) {
        mPixel = pixel;
        mJnd = DEFAULT_JND;
    }

    public ColorInterceptor(int pixelValue) {
        mPixel = new Pixel(pixelValue);
        mJnd = DEFAULT_JND;
    }

    public ColorInterceptor(Pixel pixel, int jnd) {
        mPixel = pixel;
        mJnd = jnd;
    }

    @Override
    public boolean onPixel(Pixel pixel) {
        boolean skipPixel = false;

        // The distance is truncated to int before the check, so with mJnd 3 a fractional distance
        // of 3.9 becomes 3 and the pixel is kept.
        int distance = (int) mPixel.distanceFrom(pixel);
        if (distance > mJnd) {
            skipPixel = true;
        }

        return skipPixel;
    }
}
