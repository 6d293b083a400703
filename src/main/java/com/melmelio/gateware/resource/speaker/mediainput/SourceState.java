/*
 * Plain mutable holder for one media input, filled in by MediaInputResource.getAvailableSource
 * from the fields of one source entry. The fields are public and each has a matching getter and
 * setter. Setters change only this object: nothing is validated or sent to the device.
 */
package com.melmelio.gateware.resource.speaker.mediainput;

public class SourceState
{
	public String sourceName;
	public int sourceNumber;
	public String sourceType;
	public boolean status;
	public boolean streamable;

	public SourceState(String in_sourceName, int in_sourceNumber, String in_sourceType,
					   boolean in_status, boolean in_streamable)
	{
		sourceName = in_sourceName;
		sourceNumber = in_sourceNumber;
		sourceType = in_sourceType;
		status = in_status;
		streamable = in_streamable;
	}

	public String getSourceName() { return sourceName; }
	public int getSourceNumber() { return sourceNumber; }
	public String getSourceType() { return sourceType; }
	public boolean getStatus() { return status; }
	public boolean getStreamable() { return streamable; }
	public void setSourceName(String in_sourceName) { sourceName = in_sourceName; }
	public void setSourceNumber(int in_sourceNumber) { sourceNumber = in_sourceNumber; }
	public void setSourceType(String in_sourceType) { sourceType = in_sourceType; }
	public void setStatus(boolean in_status) { status = in_status; }
	public void setStreamable(boolean in_streamable) { streamable = in_streamable; }
}
