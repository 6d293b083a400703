package com.melmelio.gateware.resource.device;

/**
 * @ingroup GWColour
 * @brief Current color mode.
 *
 */
public enum ColorMode
{
    Color,
    White,
    /**
     * Used when the mode key is absent or holds an unrecognised value.
     */
    Unknown
}
