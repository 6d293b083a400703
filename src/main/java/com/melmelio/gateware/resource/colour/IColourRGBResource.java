package com.melmelio.gateware.resource.colour;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWResource;

/**
 * RGB colour of a light, as an Android colour int.
 */
public interface IColourRGBResource extends IGWResource {

    int getColor();

    void setColor(int color, GWListener listener);
}
