package com.melmelio.gateware.resource.preset;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWResource;

/**
 * Light presets, stored and restored by index.
 */
public interface IPresetResource extends IGWResource {

    void restorePreset(int gridID, GWListener listener);

    void storePreset(int gridID, GWListener listener);
}
