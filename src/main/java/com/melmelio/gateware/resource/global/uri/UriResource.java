/*
 * Exposes parts of the "uri" string from the message: its host, its port and its "lpport" query
 * parameter. Each getter parses the string again with Android's Uri on every call.
 */
package com.melmelio.gateware.resource.global.uri;

import android.net.Uri;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONObject;

public class UriResource extends GWResource implements IUriResource {

    public static final String TAG = "AGWUriResource";

    public UriResource(JSONObject message, IGWDevice device, GatewareManagerInterface gatewareManager){
        super(message, null, device, gatewareManager);
    }

    public String getIP(){
        Uri uri = Uri.parse(mMessage.optString("uri"));
        return uri.getHost();
    }

    public String getPort(){
        Uri uri = Uri.parse(mMessage.optString("uri"));
        // Uri.getPort returns -1 when the URI has no explicit port, so this then yields the string
        // "-1".
        return String.valueOf(uri.getPort());
    }

    public String getMessagePort(){
        Uri uri = Uri.parse(mMessage.optString("uri"));
        // Null when the query has no lpport parameter.
        return uri.getQueryParameter("lpport");
    }
}
