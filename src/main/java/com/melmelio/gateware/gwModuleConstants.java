/*
 * Module kinds; GatewareScannerAbstract requests all but Speaker and RenderingZone.
 */
package com.melmelio.gateware;

public enum gwModuleConstants {

    Bridge,
    Light,
    Discoverable,
    Actuator,
    Sensor,
    Speaker,
    RenderingZone;
}
