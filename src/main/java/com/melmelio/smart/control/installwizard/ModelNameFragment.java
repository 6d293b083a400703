/*
 * Lets the user choose between a white and a color light model on a wizard page and keeps the
 * choice in the activity's ContentValues under "modelName". onViewCreated finds the two checkable
 * rows, onActivityCreated sets their checked state from the stored value and attaches listeners,
 * and onClick keeps exactly one row checked while storing the matching model string.
 */
package com.melmelio.smart.control.installwizard;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.melmelio.smart.control.DeviceWizardActivity;
import com.melmelio.smart.control.R;

public class ModelNameFragment extends Fragment implements View.OnClickListener {

    public static int LAYOUT_ID = R.layout.wizard_model_name;
    public CheckedTextView mColor;
    public CheckedTextView mWhite;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DeviceWizardActivity activity = (DeviceWizardActivity) getActivity();
        ContentValues values = activity.getValues();
        // Only an exact "SML-c9" checks color. Any other value, including an absent one, checks
        // white without writing anything, so a missing "modelName" stays unset until a row is
        // tapped.
        if ("SML-c9".equals(values.getAsString("modelName"))) {
            mColor.setChecked(true);
            mWhite.setChecked(false);
        } else {
            // Default is white
            mWhite.setChecked(true);
            mColor.setChecked(false);
        }
        mWhite.setOnClickListener(this);
        mColor.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Both rows are set explicitly because one CheckedTextView does not uncheck the other by
        // itself.
        if (view == mWhite) {
            mWhite.setChecked(true);
            mColor.setChecked(false);
            ((DeviceWizardActivity) getActivity()).getValues().put("modelName", "SML-w7");
        } else if (view == mColor) {
            mColor.setChecked(true);
            mWhite.setChecked(false);
            ((DeviceWizardActivity) getActivity()).getValues().put("modelName", "SML-c9");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LAYOUT_ID, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mWhite = (CheckedTextView) view.findViewById(R.id.white);
        mColor = (CheckedTextView) view.findViewById(R.id.color);
    }
}
