/*
 * Finds the five views of a HistoryFragment in a given root view and stores them on the fragment's
 * fields; unbind sets those fields back to null. Utils.findRequiredViewAsType looks up each view
 * by id and casts it to the given class, and the quoted field name appears in the error raised
 * when a view is missing or of another type.
 */
package com.melmelio.smart.control;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class HistoryFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being filled; it becomes null once unbind has run.
   */
  public HistoryFragment target;

  @UiThread
  public HistoryFragment_ViewBinding(HistoryFragment target, View source) {
    this.target = target;

    target.currentStateTextView = Utils.findRequiredViewAsType(source, R.id.current_state, "field 'currentStateTextView'", TextView.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.items_list, "field 'mRecyclerView'", RecyclerView.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'refreshLayout'", SwipeRefreshLayout.class);
    target.loadingIcon = Utils.findRequiredViewAsType(source, R.id.loading_icon, "field 'loadingIcon'", ProgressBar.class);
    target.emptyListLayout = Utils.findRequiredViewAsType(source, R.id.empty_list_layout, "field 'emptyListLayout'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HistoryFragment target = this.target;
    // unbind may run only once; a second call finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.currentStateTextView = null;
    target.mRecyclerView = null;
    target.refreshLayout = null;
    target.loadingIcon = null;
    target.emptyListLayout = null;
  }
}
