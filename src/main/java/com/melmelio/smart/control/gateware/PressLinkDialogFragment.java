/*
 * Builds a buttonless dialog showing the wizard_bridge layout under a fixed title; instantiate()
 * takes no arguments and returns a new fragment each time.
 */
package com.melmelio.smart.control.gateware;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.melmelio.smart.control.R;

public class PressLinkDialogFragment extends AppCompatDialogFragment {


	public static PressLinkDialogFragment instantiate() {
		return new PressLinkDialogFragment();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.change_photo);
		// The layout is passed by resource id, so the dialog inflates it when it is built.
		builder.setView(R.layout.wizard_bridge);
		return builder.create();
	}
}
