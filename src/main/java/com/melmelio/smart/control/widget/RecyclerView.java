/*
 * Swaps visibility between this list and an empty-state LinearLayout found in its parent.
 * setAdapter moves the single observer from the old adapter to the new one. Insertions show the
 * list while the empty view is visible, and removals that leave zero items show the empty view.
 * setEmptyView needs a parent already attached, and it shows the empty view whatever the current
 * item count.
 */
package com.melmelio.smart.control.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.melmelio.smart.control.common.Log;

public class RecyclerView extends android.support.v7.widget.RecyclerView {

    public Context mContext;
    public LinearLayout mEmptyView;
    private Adapter mObservedAdapter;

    public AdapterDataObserver mObserver = new AdapterDataObserver() {
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            // Only insert and remove notifications are handled; the observer does not override
            // onChanged, so a full data-set change toggles nothing.
            if (mEmptyView != null && mEmptyView.getVisibility() == View.VISIBLE) {
                showRecyclerView();
            }
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            // The count is read from the current adapter after the removal, so a range that
            // empties the list switches to the empty view.
            if (getAdapter().getItemCount() == 0 && mEmptyView != null) {
                hideRecyclerView();
            }
        }
    };

    public RecyclerView(Context context) {
        super(context, null, 0);
        init(context);
    }

    public RecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
        init(context);
    }

    public RecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Detaching from the old adapter first stops a replaced adapter from flipping visibility.
        if (mObservedAdapter != null) {
            mObservedAdapter.unregisterAdapterDataObserver(mObserver);
            mObservedAdapter = null;
        }
        super.setAdapter(adapter);
        // The adapter is dereferenced here, so it must be non-null.
        adapter.registerAdapterDataObserver(mObserver);
        mObservedAdapter = adapter;
    }

    private void showRecyclerView() {
        mEmptyView.setVisibility(View.GONE);
        setVisibility(View.VISIBLE);
    }

    private void hideRecyclerView() {
        mEmptyView.setVisibility(View.VISIBLE);
        setVisibility(View.GONE);
    }

    public void setEmptyView(int emptyViewResId) {
        ViewParent parent = getParent();
        if (parent instanceof LinearLayout) {
            // findViewById searches the parent's whole subtree, so a sibling can serve as the
            // empty view; the cast requires it to be a LinearLayout.
            mEmptyView = (LinearLayout)((LinearLayout) parent).findViewById(emptyViewResId);
        }
        else {
            // Other parent types leave the empty view unchanged and only log.
            Log.e(this, "Need to implement setEmptyView for %s", parent.getClass());
        }

        if (mEmptyView != null) {
            hideRecyclerView();
        }
    }

}
