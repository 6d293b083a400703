package com.melmelio.smart.control.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * A refresh layout that decides whether pulling down may refresh by checking the child with the
 * standard list id.
 */
public class ListRefreshLayout extends SwipeRefreshLayout {
	public ListRefreshLayout(final Context context) {
		super(context, null);
	}

	public ListRefreshLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean canChildScrollUp() {
		final View view = findViewById(android.R.id.list);
		if (view != null) {
			// Returns true while the list can still scroll toward its top, which blocks the
			// refresh gesture.
			return view.canScrollVertically(-1);
		} else {
			return super.canChildScrollUp();
		}
	}
}
