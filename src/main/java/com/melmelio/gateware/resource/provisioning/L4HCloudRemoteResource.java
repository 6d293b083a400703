/*
 * Wraps an L4H cloud connection. The message's links are parsed into five endpoint URLs (cloud
 * connection, rules, unprovision, history, datastore) plus a connection status and an account
 * type. This object then registers with the manager. The same parsing runs at construction and on
 * each update, so the URLs and status follow the latest message. Each public request method builds
 * a small JSON body and puts it to one of these URLs. The rules and history listing calls pass
 * true as an extra fourth argument to sendPutToUrl, and the consumption call passes false.
 */
package com.melmelio.gateware.resource.provisioning;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.Log;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.connection.IConnectionResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class L4HCloudRemoteResource extends GWResource implements IConnectionResource {
    public static final String TAG = "AGWCloudRemoteResource";
    /**
     * URL of the cloud connection link; both connect and disconnect are sent here.
     */
    public String CLOUD_HREF;
    public String RULES_HREF;
    public String UNPROVISION_HREF;
    public String HISTORY_HREF;
    public String DATASTORE_HREF;
    /**
     * Raw status string from the connection link; only the value "connected" counts as connected.
     */
    public String L4H_CLOUD_CONNECTION_STATUS;
    /**
     * Starts empty; after parsing it holds the link's "account" value, which optString gives as ""
     * when the key is absent.
     */
    public String accountType = "";

    public L4HCloudRemoteResource(JSONObject jsonMessage, IGWDevice device, GatewareManagerInterface gatewareManager) {
        super(jsonMessage, null, device, gatewareManager);
        updateReferenceAndStatus(jsonMessage);
    }

    /**
     * Reads the message's own href, then, for each link with a known rt, sets the matching URL as
     * base URL / href / link href. A URL whose rt is absent from a later message keeps its earlier
     * value rather than being cleared.
     */
    private void updateReferenceAndStatus(JSONObject jsonMessage) {

        String href = jsonMessage.optString("href");
        JSONArray links = jsonMessage.optJSONArray("links");
        String referencehref=null;
        if(links != null){
            for(int i=0;i<links.length();i++){
                JSONObject link= links.optJSONObject(i);
                String rt = link.optString("rt");
                if (rt.equals("gw.r.l4hcloudconnection")) {
                    referencehref=link.optString("href");
                    CLOUD_HREF=mGatewareManager.getBaseURL() + "/" + href + "/" + referencehref;
                    // Status and account come from the same link as CLOUD_HREF, so all three
                    // refresh together.
                    L4H_CLOUD_CONNECTION_STATUS=link.optString("status");
                    accountType = link.optString("account");
                }else if (rt.equals("gw.r.l4hrules")) {
                    referencehref=link.optString("href");
                    RULES_HREF=mGatewareManager.getBaseURL() + "/" + href + "/" + referencehref;
                }else if (rt.equals("gw.r.l4hunprovision")) {
                    referencehref=link.optString("href");
                    UNPROVISION_HREF=mGatewareManager.getBaseURL() + "/" + href + "/" + referencehref;
                }else if (rt.equals("gw.r.l4hhistory")) {
                    referencehref=link.optString("href");
                    HISTORY_HREF=mGatewareManager.getBaseURL() + "/" + href + "/" + referencehref;
                }else if (rt.equals("gw.r.l4hdatastore")) {
                    referencehref=link.optString("href");
                    DATASTORE_HREF=mGatewareManager.getBaseURL() + "/" + href + "/" + referencehref;
                }
            }
        }
        // Runs on every parse, so the manager is handed this instance again after construction and
        // after each update.
        mGatewareManager.setL4HCloudRemoteResource(this);
    }

    // Public interface

    public boolean isL4HCloudConnected(){
        // Comparing from the literal side avoids a null check: before any status arrives, or for
        // any other value such as "disconnected", this returns false.
        return "connected".equals(L4H_CLOUD_CONNECTION_STATUS);
    }

    public void setL4HCloudDisconnected(){
        // Changes only the local field and sends no request; the next update replaces it with the
        // status in the new message.
        L4H_CLOUD_CONNECTION_STATUS = "disconnected";
    }

    /**
     * Body holds the token, the account id and staySignedIn fixed to 1.
     */
    public void l4hCloudConnect(String token, String accountId, GWListener listener){
        JSONObject object = new JSONObject();
        try {
            object.put("token", token);
            object.put("account", accountId);
            object.put("staySignedIn", 1);
        } catch (JSONException e) {
            Log.e(TAG,"l4hCloudConnect() "+ e.getMessage());
            e.printStackTrace();
        }
        this.sendPutToUrl(CLOUD_HREF, object.toString(), listener);
    }

    /**
     * Sets both disconnect and unprovision to 1 in one request to the connection URL.
     */
    public void l4hCloudDisconnect(GWListener listener){
        JSONObject object = new JSONObject();
        try {
            object.put("disconnect", 1);
            object.put("unprovision", 1);
        } catch (JSONException e) {
            Log.e(TAG,"l4hCloudDisconnect() "+ e.getMessage());
            e.printStackTrace();
        }
        this.sendPutToUrl(CLOUD_HREF, object.toString(), listener);
    }

    /**
     * Sends the device id under "deviceID" to the unprovision URL.
     */
    public void unprovisionDevice(String id, GWListener listener){
        JSONObject object = new JSONObject();
        try {
            object.put("deviceID", id);

        } catch (JSONException e) {
            Log.e(TAG,"unprovisionDevice() "+ e.getMessage());
            e.printStackTrace();
        }
        this.sendPutToUrl(UNPROVISION_HREF, object.toString(), listener);
    }

    /**
     * The body carries only ruleId, with no action key. loadRules and setEnableRule use the same
     * rules URL but add an action.
     */
    public void deleteRule(String ruleId, GWListener listener){
        JSONObject object = new JSONObject();
        try {
            object.put("ruleId", ruleId);
        } catch (JSONException e) {
            Log.e(TAG,"deleteRule() "+ e.getMessage());
            e.printStackTrace();
        }
        this.sendPutToUrl(RULES_HREF, object.toString(), listener);
    }

    /**
     * "filter" holds the device id and "action" is "list". Like loadHistory, this passes true as
     * the fourth argument of sendPutToUrl.
     */
    public void loadRules(String deviceID, GWListener listener) {
        JSONObject object = new JSONObject();
        try {
            object.put("filter", deviceID);
            object.put("action", "list");
        } catch (JSONException e) {
            Log.e(TAG,"loadRules() "+ e.getMessage());
            e.printStackTrace();
        }
        this.sendPutToUrl(RULES_HREF, object.toString(), listener, true);
    }

    public void setEnableRule(String ruleId, boolean enable, GWListener listener) {
        JSONObject object = new JSONObject();
        try {
            // false maps to "disable" and true to "enable".
            String action = (!enable) ? "disable" : "enable";
            object.put("ruleId", ruleId);
            object.put("action", action);
        } catch (JSONException e) {
            Log.e(TAG,"loadRules() "+ e.getMessage());
            e.printStackTrace();
        }
        this.sendPutToUrl(RULES_HREF, object.toString(), listener);
    }

    public void loadHistory(String deviceId,String limit, GWListener listener){
        JSONObject object = new JSONObject();
        try {
            object.put("deviceID", deviceId);
            // The limit string is sent under "action", e.g. deviceId "x" with limit "10" gives
            // {"deviceID":"x","action":"10"}.
            object.put("action", limit);
        } catch (JSONException e) {
            Log.e(TAG,"loadHistory() "+ e.getMessage());
            e.printStackTrace();
        }
        this.sendPutToUrl(HISTORY_HREF, object.toString(), listener, true);
    }

    public void loadConsumptionHistory(String deviceId,String limit, GWListener listener){
        // The target path is built from the device id, e.g. "abc" gives
        // "/v1/devices/abc/energyconsumption", and goes inside the body to the datastore URL.
        String href = "/v1/devices/"+deviceId+"/energyconsumption";
        JSONObject object = new JSONObject();
        try {
            object.put("action", limit);
            object.put("href", href);
        } catch (JSONException e) {
            Log.e(TAG,"loadConsumptionHistory() "+ e.getMessage());
            e.printStackTrace();
        }
        // Passes false explicitly as the fourth argument, where the rules and history listings
        // pass true.
        this.sendPutToUrl(DATASTORE_HREF, object.toString(), listener, false);
    }

    @Override
    public void update(JSONObject jsonMessage, JSONObject jsonResults) {
        // The base update runs first, then the links are parsed again from the new message.
        super.update(jsonMessage, jsonResults);
        updateReferenceAndStatus(jsonMessage);
    }
}
