/*
 * Looks up the root FrameLayout and fragment container RelativeLayout of WifiDiscoveryActivity by
 * id and stores them in its fields; unbind nulls them again and refuses a second call.
 */
package com.melmelio.smart.control;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class WifiDiscoveryActivity_ViewBinding implements Unbinder {
    public WifiDiscoveryActivity target;

    @UiThread
    public WifiDiscoveryActivity_ViewBinding(WifiDiscoveryActivity target) {
        // Without an explicit source view, lookups search the whole window through its decor view.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public WifiDiscoveryActivity_ViewBinding(WifiDiscoveryActivity target, View source) {
        this.target = target;

        target.root_layout = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'root_layout'", FrameLayout.class);
        target.fragment_container = Utils.findRequiredViewAsType(source, R.id.fragment_container, "field 'fragment_container'", RelativeLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        WifiDiscoveryActivity target = this.target;
        // target is cleared at once, so a second unbind throws instead of running again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.root_layout = null;
        target.fragment_container = null;
    }
}
