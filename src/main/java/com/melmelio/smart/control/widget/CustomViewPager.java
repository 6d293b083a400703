/*
 * A ViewPager whose swiping can be turned off. It also keeps certain exceptions thrown while
 * intercepting touches from propagating.
 */
package com.melmelio.smart.control.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.melmelio.smart.control.common.Log;
import com.crashlytics.android.Crashlytics;

public class CustomViewPager extends ViewPager {

	public boolean swipeEnabled = true;

	public CustomViewPager(Context context) {
		super(context);
	}
	
	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		try {
			// When swiping is disabled, super is never consulted, so the pager neither intercepts
			// nor pages.
			return swipeEnabled && super.onInterceptTouchEvent(event);
			
		}catch (IllegalArgumentException x) {
			x.printStackTrace();
		
		}catch (IndexOutOfBoundsException x) {
			Log.e(CustomViewPager.class.getName(), "onInterceptTouchEvent() IndexOutOfBoundsException with event " + event);
			
			// The IndexOutOfBoundsException is logged locally and recorded with Crashlytics, both
			// as a log line and as a separate non-fatal exception.
			Crashlytics.log(android.util.Log.ERROR, "CustomViewPager.onInterceptTouchEvent()", "Caught IndexOutOfBoundsException with event " + event);
			
			NumberFormatException x1 = new NumberFormatException("AWOX_CAUGHT_EXCEPTION_IndexOutOfBoundsException");
			
			Crashlytics.logException(x1);
			
			x.printStackTrace();
		}
		
		
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false with swiping off means the pager ignores the drag.
		return swipeEnabled && super.onTouchEvent(event);
	}
	
	public void setSwipeEnabled(boolean swipeEnabled) {
		this.swipeEnabled = swipeEnabled;
	}
	
}
