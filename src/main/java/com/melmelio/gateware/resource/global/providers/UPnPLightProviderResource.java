/*
 * Scanner resource that registers itself under UPNP_PROVIDER. It does so after ScanResource has
 * resolved the scanner URL, so the registered object already answers hasScan and scan.
 */
package com.melmelio.gateware.resource.global.providers;

import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONObject;

public class UPnPLightProviderResource extends ScanResource {
    public static final String TAG = "AGWUPnPLightProviderResource";

    public UPnPLightProviderResource(JSONObject message, IGWDevice device, GatewareManagerInterface gatewareManager) {
        super(message, device, gatewareManager);

        gatewareManager.addProviderResource(GatewareManager.ProviderType.UPNP_PROVIDER, this);
    }
}
