package com.melmelio.gateware.resource.colour;

import com.melmelio.gateware.resource.IGWResource;
import com.melmelio.gateware.resource.device.ColorMode;

/**
 * Whether a light is in white or colour mode.
 */
public interface IColorModeResource extends IGWResource {

    ColorMode getColorMode();
}
