/*
 * Shows a single floating button on a wizard page that asks the hosting DeviceWizardActivity to
 * open its change-photo dialog. The button is found in onViewCreated and given its listener in
 * onActivityCreated, which the lifecycle runs afterwards, so mImage is set by then.
 */
package com.melmelio.smart.control.installwizard;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melmelio.smart.control.DeviceWizardActivity;
import com.melmelio.smart.control.R;

public class ImageFragment extends Fragment implements View.OnClickListener {
    public FloatingActionButton mImage;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The cast requires the host to be a DeviceWizardActivity.
        DeviceWizardActivity mActivity = (DeviceWizardActivity) getActivity();
        mActivity.askChangePhotoDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wizard_image, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mImage = (FloatingActionButton) view.findViewById(R.id.image);
    }
}
