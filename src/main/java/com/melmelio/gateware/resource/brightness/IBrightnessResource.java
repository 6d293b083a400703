/*
 * Declares reading a light's brightness as an int and setting it, with the outcome reported
 * through a GWListener.
 */
package com.melmelio.gateware.resource.brightness;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWResource;

/**
 * Brightness of a light.
 */
public interface IBrightnessResource extends IGWResource {

    int getBrightness();

    void setBrightness(int brightness, GWListener listener);
}
