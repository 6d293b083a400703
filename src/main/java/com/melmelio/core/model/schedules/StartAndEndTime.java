package com.melmelio.core.model.schedules;

import com.melmelio.core.util.Hour;

/**
 * Interface which defines two functions for the Schedule Types which
 * have a startTime and an endTime
 *
 * @see Program
 */


public interface StartAndEndTime  {
	public Hour getStartTime();
	public void setStartTime(Hour startTime);
	/**
	 * Implementations without an end time may return null here.
	 */
	public Hour getEndTime();
	public void setEndTime(Hour endTime);
}
