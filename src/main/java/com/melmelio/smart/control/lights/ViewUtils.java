/*
 * Throttles property writes per view by keeping the last accepted write time in the view's
 * tag_time tag, and holds the delays used for writes and polling.
 */
package com.melmelio.smart.control.lights;

import android.view.View;

import com.melmelio.smart.control.R;

/**
 * Class used for utilities regarding view handling
 *
 */
public class ViewUtils
{

    public static final long WRITE_DELAY = 200;
    public static final long READ_DELAY = 400;
    public static final long READ_GATEWARE_DELAY = 1500;



    /**
     * Returns true and stamps the view only when more than WRITE_DELAY ms passed since the last
     * accepted write; a missing tag counts as 0, so the first call passes. Example: last 1000, now
     * 1150 gives false and keeps 1000; now 1201 gives true and stores 1201.
     */
    public static boolean canWriteProperty(View view)
    {
        Object o = view.getTag(R.id.tag_time);
        long time = (o == null) ? 0 : (long) o;
        long currentTime = System.currentTimeMillis();
        boolean b = currentTime - time > WRITE_DELAY;
        if (b)
        {
            view.setTag(R.id.tag_time, currentTime);
        }
        return b;
    }

    public static long getTime(View view)
    {
        Object o = view.getTag(R.id.tag_time);
        return (o == null) ? 0 : (long) o;
    }

    public static void setTime(View view, long time)
    {
        view.setTag(R.id.tag_time, time);
    }
}
