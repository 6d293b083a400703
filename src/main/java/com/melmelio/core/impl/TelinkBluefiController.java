/*
 * Adds no behaviour of its own; it only builds the parent controller.
 */
package com.melmelio.core.impl;

import com.melmelio.core.model.Device;

public class TelinkBluefiController extends TelinkMeshController {

    public TelinkBluefiController(Device device) {
        super(device);
    }
}
