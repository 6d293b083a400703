/*
 * Base fragment for screens hosted by a DeviceControlActivity. It gives subclasses the activity's
 * controllers and item and the power-state preferences. Attaching registers the fragment with the
 * activity. Detaching unregisters it and clears the reference, so getControllers and getItem work
 * only while the fragment is attached.
 */
package com.melmelio.smart.control;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.Item;

import java.util.ArrayList;

public abstract class DeviceControlFragment extends DeviceListenerFragment {

    // Attributes

    public DeviceControlActivity mActivity;
    public SharedPreferences mPreferences;

    // Public methods

    public ArrayList<DeviceController> getControllers() {
        // Delegates to the host, so this throws a NullPointerException before onAttach or after
        // onDetach.
        return mActivity.getControllers();
    }

    public Item getItem() {
        return mActivity.getItem();
    }

    // Overriden methods

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Any host that is not a DeviceControlActivity fails here with a ClassCastException.
        mActivity = (DeviceControlActivity) activity;
        mActivity.onAttach(this);
        // The preferences are opened in private mode, under the name defined by
        // PowerStatePreferences.
        mPreferences = activity.getSharedPreferences(PowerStatePreferences.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The activity is told before the reference is nulled, so it can still identify this
        // fragment.
        mActivity.onDetach(this);
        mActivity = null;
    }

}
