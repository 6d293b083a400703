package com.melmelio.gateware.resource.rswitch;

import com.melmelio.gateware.resource.IGWResource;

/**
 * Marks resources that hold a binary or small numeric device setting (power, energy, quiet mode,
 * battery, DIO pairing). They share no method.
 */
public interface ISwitchBinaryResource extends IGWResource {
}
