package com.melmelio.gateware.resource.colour;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWResource;

/**
 * Colour sequence of a light: a list of colours, or a built-in sequence on Wi-Fi lights.
 */
public interface IColorAnimationResource extends IGWResource {

    int[] getColorAnimation();

    /**
     * @return the largest number of colours a sequence may hold ("maxRgbValues")
     */
    int getMaxValues();

    void setColorAnimation(int[] colors, int transitionDuration, int duration, GWListener listener);

    void setColorAnimationWifiLight(int animID, int transitionDuration, int duration, GWListener listener);
}
