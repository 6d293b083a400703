package com.melmelio.core.util.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * ListView that dynamically calculates its height according to the items in it.
 * Each time the data source changes, this listview will change appropriately.
 */
public class DynamicListView extends ListView {
    public int prevCount = 0;
    public ViewGroup.LayoutParams params;

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas c) {
        if (getCount() != prevCount) {
            int h = getChildAt(0).getHeight() + 1;
            prevCount = getCount();
            params = this.getLayoutParams();
            params.height = h * getCount();
            this.setLayoutParams(params);
        }
        super.onDraw(c);
    }
}
