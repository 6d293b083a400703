package com.melmelio.smart.control;

import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.gwModuleConstants;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.jawGateware.jawGatewareConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.Set;

/**
 * Stand-in for the gateway engine (the native jawGateware library, not in the sources and not
 * served) in the Robolectric runs: the engine is not loaded, and with com.melmelio.jawGateware
 * instrumented (@Config instrumentedPackages) its native calls do nothing and return 0, false or
 * null, so the gateway and the L4H cloud never start.
 */
@Implements(GatewareManager.class)
public class ShadowGatewareManager {

    @Implementation
    protected static GatewareManagerInterface newInstanceBound(List<gwModuleConstants> modules, Set<String> resources, GWListener listener) {
        return new GatewareManager(jawGatewareConstants.kGWGatewareConfig_Bound, resources, listener);
    }
}
