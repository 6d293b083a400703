/*
 * Asks the user to confirm account deletion, with a message that depends on whether any mesh
 * devices are present, and reports a confirmation to the host activity through
 * OnDeleteAccountListener.
 */
package com.melmelio.smart.control.cloud;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.melmelio.core.util.MeshUtils;
import com.melmelio.smart.control.R;

/**
 * This class is a Fragment for the confirmation dialog before deleting an
 * account.
 * <p/>
 *
 */
public class DeleteAccountDialogFragment extends DialogFragment implements
        DialogInterface.OnClickListener {

    public static DeleteAccountDialogFragment instantiate() {
        return new DeleteAccountDialogFragment();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button calls the host. Cancel simply lets the dialog dismiss.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            ((OnDeleteAccountListener) getActivity()).onDeleteAccount();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Picks the message from the mesh device count, queried with its flag set to true: zero
        // selects the no-devices text and any other count selects the warning about existing
        // devices.
        int messageResId;
        // Check if the account has mesh devices
        if(MeshUtils.getMeshDevicesCount(getContext(), true) == 0){
            messageResId = R.string.delete_account_no_mesh_devices;
        }else {
            messageResId = R.string.delete_account_mesh_devices;
        }
        return new AlertDialog.Builder(getActivity())
                .setMessage(messageResId)
                .setNegativeButton(android.R.string.cancel, this)
                .setPositiveButton(R.string.delete, this)
                .create();
    }

    /**
     * The host activity must implement this interface, because onClick casts getActivity to it.
     */
    public interface OnDeleteAccountListener {
        void onDeleteAccount();
    }
}
