package com.melmelio.smart.tone.resolver.resolver.interceptors;

import com.melmelio.smart.tone.resolver.resolver.Pixel;

/**
 * Per-pixel filter; ColorInterceptor skips pixels far from a reference colour.
 */
public interface PixelInterceptor {

    /**
     *
     * @param pixel
     * @return true if the pixel must be skipped  false otherwise
     */
    public boolean onPixel(Pixel pixel);
}
