/*
 * A preference category that, when its header view is a TextView, colors the header text with the
 * app's header color resource.
 */
package com.melmelio.smart.control.widget;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmelio.smart.control.R;

public class CustomPreferenceCategory extends PreferenceCategory {

	public CustomPreferenceCategory(Context context) {
		super(context);
	}

	public CustomPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public View onCreateView(ViewGroup parent) {
		View view = super.onCreateView(parent);

		// Any other view type is returned unchanged.
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			textView.setTextColor(ContextCompat.getColor(getContext(), R.color.header));
		}

		return view;
	}
}
