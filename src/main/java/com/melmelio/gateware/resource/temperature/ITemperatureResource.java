/*
 * Declares reading a light's white temperature as an int and setting it, reporting through a
 * GWListener.
 */
package com.melmelio.gateware.resource.temperature;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWResource;

/**
 * White temperature of a light.
 */
public interface ITemperatureResource extends IGWResource {

    int getTemperature();

    void setTemperature(int temperature, GWListener listener);
}
