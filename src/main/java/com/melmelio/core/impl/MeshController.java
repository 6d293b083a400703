/*
 * Mesh lamp controller that inherits its behaviour from TelinkMeshController, adds a settable
 * GatewareController reference for GatewareControllable, and names its device in toString.
 */
package com.melmelio.core.impl;

import com.melmelio.core.model.Device;

/**
 * Controller for the Mesh lamp.
 */
public class MeshController extends TelinkMeshController implements GatewareControllable {

    /**
     * Null until setGatewareController is called; the getter returns whatever was last set.
     */
    public GatewareController gatewareController;

    public MeshController(Device device) {
        super(device);
    }

    @Override
    public GatewareController getGatewareController() {
        return gatewareController;
    }

    @Override
    public void setGatewareController(GatewareController controller) {
        this.gatewareController = controller;
    }

    @Override
    public String toString() {
        return MeshController.class.getName() + " of " + getDevice();
    }
}
