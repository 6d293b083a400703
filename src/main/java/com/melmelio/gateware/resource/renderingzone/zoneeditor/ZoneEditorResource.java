/*
 * Builds a PUT body that lists the speakers of a zone by their UDN strings, and hands it with the
 * caller's listener to the inherited sendPut. The constructor passes the JSON and the device to
 * GWResource, with null as the second argument. The only write wraps the given strings in a
 * "members" array.
 */
package com.melmelio.gateware.resource.renderingzone.zoneeditor;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to send the List of all the Speakers in 
 * a Zone, given by their UDN.
 */
public class ZoneEditorResource extends GWResource implements IZoneEditorResource
{
    public static final String  TAG                  = "AGWZoneEditorResource";

    /**
     * Property for handling the Speakers in the Zone.
     */
    public static final String  ZONE_EDITOR_MEMBERS         = "members";

    public ZoneEditorResource(JSONObject jsonObject,
                              IGWDevice device, GatewareManagerInterface gwManager)
    {
        super(jsonObject, null, device, gwManager);
    }

    @Override
    public void setSpeakersByUDN(String[] speakersArray, GWListener listener)
    {
        JSONObject speakerObject = new JSONObject();
        
        final JSONArray membersArray = new JSONArray();
        // Speakers are copied in array order. A null array throws here before anything is sent,
        // and an empty array sends an empty members list.
        for (int i = 0; i < speakersArray.length; i++)
            membersArray.put(speakersArray[i]);

        try
        {
            speakerObject.put(ZONE_EDITOR_MEMBERS, membersArray);
        }
        catch (JSONException e)
        {
            // If the put fails, the error is only printed and the object is still sent without
            // members.
            e.printStackTrace();
        }
        sendPut(speakerObject.toString(),listener);
    }
}
