/*
 * Lists a speaker's media input sources and selects one. getAvailableSource turns the "sources"
 * array in the cached mMessage into SourceState objects, each placed at its own sourceNumber
 * rather than at its list position. setSource sends a PUT with the chosen number and status true,
 * and the caller's listener receives the outcome.
 */
package com.melmelio.gateware.resource.speaker.mediainput;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.Log;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaInputResource extends GWResource implements IMediaInputResource
{
	public static final String STREAMABLE = "streamable";
	public static final String SOURCE_TYPE = "sourceType";
	public static final String SOURCE_STATUS = "status";
	public static final String SOURCE_NAME = "sourceName";
	public static final String SOURCE_NUMBER = "sourceNumber";
	public static final String SOURCES = "sources";
	public static final String TAG = "AGWMediaInputResource";

	public MediaInputResource(JSONObject in_resource, IGWDevice in_device,
			GatewareManagerInterface in_gatewareManager)
	{
		super(in_resource, null, in_device, in_gatewareManager);
	}
	
	@Override
	public SourceState[] getAvailableSource()
	{
		JSONArray sources = mMessage.optJSONArray(SOURCES);
		if (null != sources)
		{
			// The result has one slot per listed source and is indexed by sourceNumber, so numbers
			// must run from 0 to length-1. Sources numbered "2", "0", "1" give [s0, s1, s2]. With
			// "1", "2", "3", source 3 is out of range, logged and dropped, and slot 0 stays null.
			SourceState[] mediaInputs = new SourceState[sources.length()];
			for (int i = 0; i < sources.length(); ++i)
			{
				try
				{
					JSONObject souceObject = sources.getJSONObject(i);
					// optString returns an empty string for a missing key, which makes parseInt
					// throw and end the loop, leaving later slots null.
					int sourceNumber = Integer.parseInt(souceObject.optString(SOURCE_NUMBER));

					// make sure there's not a duplicate sourceNumber, otherwise return value could be NULL
					if (sourceNumber < 0 || sourceNumber >= mediaInputs.length)
					{
						Log.e(TAG, "getAvailableSource sourceNumber(%d) out of range, msg:'%s' ", sourceNumber, sources.toString());
					}
					else if (null == mediaInputs[sourceNumber])
					{
						// The first source with a given number wins; a later duplicate is only
						// logged.
						mediaInputs[sourceNumber] = new SourceState(
								souceObject.optString(SOURCE_NAME),
								sourceNumber,
								souceObject.optString(SOURCE_TYPE),
								souceObject.optBoolean(SOURCE_STATUS),
								souceObject.optBoolean(STREAMABLE));
					}
					else
					{
						Log.e(TAG, "getAvailableSource same sourceNumber(%d) on two sources, msg:'%s' ", sourceNumber, sources.toString());
					}
					
				}
				catch (JSONException e)
				{
					Log.e(TAG, "getAvailableSource JSONException msg: "+e.toString());
					break; // no need to go further
				}
				catch (NumberFormatException e)
				{
					Log.e(TAG, "getAvailableSource NumberFormatException msg: "+e.toString());
					break; // wrong number, probably something already wrong
				}
			}

			return mediaInputs;
		}

		return null;
	}

	@Override
	public void setSource(int in_sourceNumber, GWListener in_gwListener)
	{
		JSONObject sourceObject = new JSONObject();
		try
		{
			// the sourceNumber is sent as a String
			sourceObject.put(SOURCE_NUMBER, ""+in_sourceNumber);

			sourceObject.put(SOURCE_STATUS, true);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		sendPut(sourceObject.toString(), in_gwListener);
	}

}
