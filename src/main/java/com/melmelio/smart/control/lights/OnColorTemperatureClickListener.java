package com.melmelio.smart.control.lights;

/**
 * Told when the user picks a white temperature (slot 0, value 0..100) or a colour (slot 1, value
 * an ARGB colour) in SceneDialogFragment.
 */
public interface OnColorTemperatureClickListener {
    void onColorTemperatureClick(int slot, int value);
}
