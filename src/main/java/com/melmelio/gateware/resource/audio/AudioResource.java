/*
 * Reads the mute flag and volume from the resource's cached JSON message and sends changes as PUT
 * requests whose outcome reaches the caller's listener. The getters reflect only the last message
 * held, not the result of a request still pending.
 */
package com.melmelio.gateware.resource.audio;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ingroup GWAudio
 * @brief Provide access to Audio parameters and settings.
 *
 * All operations are asynchronous.
 * Each request is sent to the targeted device and its result is reported through the given `GWListener`.
 */

public class AudioResource extends GWResource implements IAudioResource
{
    public final static String TAG = "AGWAudioResource";
    private final static String KEY_MUTE = "mute";
    private final static String KEY_VOLUME = "volume";

    /* Constructors ------------------------------------------------------------------------------*/
    public AudioResource(JSONObject message, IGWDevice parentDevice, GatewareManagerInterface gmi)
    {
        super(message, null, parentDevice, gmi);
    }

    /* Public ------------------------------------------------------------------------------------*/
    @Override
    public AudioMuteState getMuteState() {
        // Starts from Unmuted, so a missing "mute" key and a false value both read as unmuted.
        AudioMuteState muteState = AudioMuteState.Unmuted;
        boolean mute = mMessage.optBoolean(KEY_MUTE);
        if (mute) {
            muteState = AudioMuteState.Muted;
        }
        return muteState;

    }

    @Override
    public int getVolume() {
        // A missing or non-numeric "volume" entry yields 0.
        return mMessage.optInt(KEY_VOLUME);
    }

    @Override
    public void setMute(boolean state, final GWListener listener) {
        JSONObject jsonMessage = new JSONObject();
        // The mute flag is encoded as an integer: true is sent as {"mute":1} and false as
        // {"mute":0}.
        int value = state ? 1 : 0;

        try {
            jsonMessage.put(KEY_MUTE, value);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // The body holds only the changed key, and the caller's listener receives the reply to
        // this one request.
        sendPut(jsonMessage.toString(), listener);
    }

    @Override
    public void setVolume(int volume, final GWListener listener) {
        JSONObject jsonMessage = new JSONObject();

        try {
            // The volume is passed through with no range check, so setVolume(40, listener) sends
            // {"volume":40}.
            jsonMessage.put(KEY_VOLUME, volume);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        sendPut(jsonMessage.toString(), listener);
    }
}
