/*
 * Lists a speaker's stored audio presets and plays or stores one by number. getAudioPresets
 * returns the "presets" array of the inherited mMessage, or null when it is absent. playPreset and
 * storePreset each send a one-key body, {"play":n} or {"set":n}, through sendPut with the caller's
 * listener.
 */
package com.melmelio.gateware.resource.speaker.audiopresets;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioPresetsResource extends GWResource implements IAudioPresetsResource
{
    public static final String TAG = "AGWAudioPresetsResource";
    public static final String GET_PRESSET = "presets";
    public static final String PLAY_PRESSET = "play";
    public static final String SET_PRESSET = "set";

    public AudioPresetsResource(JSONObject jsonObject, IGWDevice device, GatewareManagerInterface gwManager)
    {
        super(jsonObject, null, device, gwManager);
    }

    @Override
    public JSONArray getAudioPresets()
    {
        return mMessage.optJSONArray(GET_PRESSET);
    }

    @Override
    public void playPreset(int preset, GWListener listener)
    {
        JSONObject presetObj = new JSONObject();
        try
        {
            // For preset 3 the body sent is {"play":3}. The number is passed through without any
            // check against the presets list.
            presetObj.put(PLAY_PRESSET, preset);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        sendPut(presetObj.toString(), listener);
    }

    @Override
    public void storePreset(int preset, GWListener listener)
    {
        JSONObject presetObj = new JSONObject();
        try
        {
            // This has the same shape as playPreset but uses the "set" key, for example {"set":3}
            // for slot 3.
            presetObj.put(SET_PRESSET, preset);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        sendPut(presetObj.toString(), listener);
    }
}
