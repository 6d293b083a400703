/*
 * Reads and writes a speaker's channel mapping as a JSON array under the "mapping" key.
 * getChannelMapping reads the cached message mMessage inherited from GWResource. setChannelMapping
 * builds a fresh {"mapping": [...]} body and hands it to sendPut with the caller's listener.
 */
package com.melmelio.gateware.resource.speaker.channelmapping;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelMappingResource extends GWResource implements IChannelMappingResource
{
	public static final String CHANNEL_MAPPING = "mapping";
	public static final String TAG = "AGWChMappingResource";
	
	public ChannelMappingResource(JSONObject in_resource, IGWDevice in_device,
			GatewareManagerInterface in_gatewareManager)
	{
		super(in_resource, null, in_device, in_gatewareManager);
	}
	
	@Override
	public String[] getChannelMapping()
	{
		// optJSONArray yields null when the key is missing or is not an array, and then this
		// method returns null rather than an empty array.
		JSONArray channelMapping = mMessage.optJSONArray(CHANNEL_MAPPING);
		if (null != channelMapping)
		{
			String[] mapping = new String[channelMapping.length()];
			
			for (int i = 0; i < channelMapping.length(); ++i)
			{
				try
				{
					mapping[i] = channelMapping.getString(i);
					// Entries come back lower-cased, so "FL" becomes "fl". If getString throws,
					// the loop stops and the remaining slots stay null.
					mapping[i] = mapping[i].toLowerCase();
				}
				catch (JSONException e)
				{
					break;
				}
			}
			
			return mapping;
		}
		
		return null;
	}

	@Override
	public void setChannelMapping(String[] in_channelMapping, GWListener in_gwListener)
	{
		JSONObject mapping = new JSONObject();
		JSONArray channelMapping = new JSONArray();
		// A null input still sends {"mapping":[]}, an empty array.
		if (null != in_channelMapping)
		{
			for (int i = 0; i < in_channelMapping.length; ++i)
			{
				channelMapping.put(in_channelMapping[i]);
			}
		}
		try
		{
			mapping.put(CHANNEL_MAPPING, channelMapping);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		sendPut(mapping.toString(), in_gwListener);
	}

}
