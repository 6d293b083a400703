/*
 * Base for provider resources that expose a scanner endpoint. The constructor finds the scanner
 * link in the message and stores its absolute URL. hasScan reports whether one was found, and scan
 * puts {"value": duration} to it. The AwoxZone and UPnP light providers extend this class and call
 * this constructor first, so mScannerRef is set before they register themselves.
 */
package com.melmelio.gateware.resource.global.providers;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanResource extends GWResource implements IScanResource {
    public static final String TAG = "AGWScanResource";
    public static final String VALUE = "value";
    /**
     * Built as base URL / message href / link href; null when no link has the scanner rt, and the
     * last match wins.
     */
    public String mScannerRef;

    public ScanResource(JSONObject message, IGWDevice device, GatewareManagerInterface gatewareManager) {
        super(message, null, device, gatewareManager);

        String deviceId = message.optString("href");
        JSONArray links = message.optJSONArray("links");
        if (links != null) {
            for (int i = 0; i < links.length(); ++i) {
                JSONObject link = links.optJSONObject(i);
                String rt = link.optString("rt");
                if (rt.equals("gw.r.scanner")) {
                    String href = link.optString("href");
                    mScannerRef = gatewareManager.getBaseURL() + "/" + deviceId + "/" + href;
                }
            }
        }
    }

    // Public interface
    @Override
    public boolean hasScan() {
        // True only once a scanner URL has been built; callers can check this before calling scan.
        return mScannerRef != null && !mScannerRef.isEmpty();
    }

    @Override
    public void scan(int duration, GWListener listener){
        // The duration is sent as an int under "value"; its unit is not defined here.
        JSONObject object = new JSONObject();
        try {
            object.put(VALUE, duration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.sendPutToUrl(mScannerRef, object.toString(), listener);
    }
}
