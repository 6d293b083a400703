/*
 * Binds four views of WifiDiscoveryAccessPointConnectionFragment into its public fields by id and
 * wires two of them to fragment methods through click listeners. findRequiredView and
 * findRequiredViewAsType fail with an exception naming the field when an id is absent from the
 * layout. unbind reverses everything: it nulls the fragment's fields, removes both click
 * listeners, and refuses a second call.
 */
package com.melmelio.smart.control;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class WifiDiscoveryAccessPointConnectionFragment_ViewBinding implements Unbinder {
    public WifiDiscoveryAccessPointConnectionFragment target;

    /**
     * The two clickable views are kept so unbind can remove their listeners.
     */
    public View view2131296375;
    public View view2131296881;

    @UiThread
    public WifiDiscoveryAccessPointConnectionFragment_ViewBinding(final WifiDiscoveryAccessPointConnectionFragment target, View source) {
        this.target = target;

        View view;
        // The description string is used only in the error message raised when the view is
        // missing.
        view = Utils.findRequiredView(source, R.id.change_wifi_aps, "field 'change_wifi_aps' and method 'openWifiSettings'");
        target.change_wifi_aps = Utils.castView(view, R.id.change_wifi_aps, "field 'change_wifi_aps'", TextView.class);
        view2131296375 = view;
        // DebouncingOnClickListener ignores further clicks arriving right after one, so a fast
        // double tap calls openWifiSettings once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openWifiSettings();
            }
        });
        target.select_awox_access_point_image_view = Utils.findRequiredViewAsType(source, R.id.select_awox_access_point_image_view, "field 'select_awox_access_point_image_view'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.wifi_access_point_continue, "field 'wifi_discovery_continue' and method 'continueProvisioning'");
        target.wifi_discovery_continue = Utils.castView(view, R.id.wifi_access_point_continue, "field 'wifi_discovery_continue'", Button.class);
        view2131296881 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.continueProvisioning();
            }
        });
        target.discovering_access_point_layout = Utils.findRequiredViewAsType(source, R.id.discovering_access_point_layout, "field 'discovering_access_point_layout'", LinearLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        WifiDiscoveryAccessPointConnectionFragment target = this.target;
        // Clearing target first makes any later unbind fail instead of touching released views.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.change_wifi_aps = null;
        target.select_awox_access_point_image_view = null;
        target.wifi_discovery_continue = null;
        target.discovering_access_point_layout = null;

        // Removing the listeners drops the anonymous classes' reference to the fragment.
        view2131296375.setOnClickListener(null);
        view2131296375 = null;
        view2131296881.setOnClickListener(null);
        view2131296881 = null;
    }
}
