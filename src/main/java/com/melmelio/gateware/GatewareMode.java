/*
 * Five gateware modes, declared with no fields or methods.
 */
package com.melmelio.gateware;

public enum GatewareMode {
    Bound,
    BoundAndGateware,
    Cloud,
    Locator,
    Remote;
}
