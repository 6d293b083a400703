/*
 * Shows the final screen of the bridge wizard. onCreateView inflates the shared congratulations
 * layout and binds congratulations_text through ButterKnife, and onViewCreated then fills that
 * field with the device congratulations string. The binding has to happen in onCreateView, since
 * onViewCreated relies on the field already being set.
 */
package com.melmelio.smart.control.gateware.bridgewizard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.smart.control.R;

public class SuccessBridgeAddedFragment extends Fragment {

    public static int LAYOUT_ID = R.layout.wizard_congratulations;
    @BindView(R.id.congratulations_text)
    public TextView congratulations_text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(LAYOUT_ID, container, false);

        ButterKnife.bind(this, view);

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        congratulations_text.setText(getString(R.string.wizard_congratulations_device));
    }
}
