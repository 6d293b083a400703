/*
 * Turns a Toolbar's navigation button into a drawer opener. The constructor sets the icon, its
 * content description and this object as the click listener, and each click opens the drawer on
 * the start side.
 */
package com.melmelio.smart.control;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;

public class ToolbarDrawerToggle extends DrawerLayout.SimpleDrawerListener implements View.OnClickListener {

    public DrawerLayout mDrawerLayout;

    public ToolbarDrawerToggle(Toolbar toolbar, DrawerLayout drawerLayout, int navIconId, int desId) {
        toolbar.setNavigationIcon(navIconId);
        toolbar.setNavigationContentDescription(desId);
        toolbar.setNavigationOnClickListener(this);
        this.mDrawerLayout = drawerLayout;
    }

    @Override
    public void onClick(View v) {
        mDrawerLayout.openDrawer(Gravity.START);
    }
}
