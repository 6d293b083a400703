/*
 * Shows a titled list dialog with three photo actions and passes the chosen row to the hosting
 * activity. The activity must implement ChangePhotoListener, or the click fails with a
 * ClassCastException. Rows 0, 1 and 2 map to take, choose and restore default, so the order of
 * entries in change_photo_entries must match. A static helper also creates a uniquely named JPEG
 * file in a given directory.
 */
package com.melmelio.smart.control;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChangePhotoDialogFragment extends AppCompatDialogFragment implements DialogInterface.OnClickListener {

    public static final int REQUEST_TAKE_PHOTO = 1;

    public interface ChangePhotoListener {

        void takePhoto();
        void choosePhoto();
        void restoreDefaultPhoto();

    }

    public static ChangePhotoDialogFragment instantiate() {
        return new ChangePhotoDialogFragment();
    }

    public static File createImageFile(File storageDirectory) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // createTempFile creates the file on disk and inserts random characters between the
        // timestamp prefix and ".jpg", so two calls in the same second still give distinct files.
        // It throws IOException if the directory cannot be written.
        File image = File.createTempFile(imageFileName, ".jpg", storageDirectory);

        return image;
    }

    // Implements DialogInterface.OnClickListener

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The cast is checked only when a row is tapped, not when the dialog is shown.
        ChangePhotoListener context = (ChangePhotoListener) getActivity();
        // The cancel button has no listener, so only list rows reach here, and any index other
        // than 0 to 2 is ignored.
        switch (which) {
            case 0:
                context.takePhoto();
                break;
            case 1:
                context.choosePhoto();
                break;
            case 2:
                context.restoreDefaultPhoto();
                break;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Passing this to setItems routes row taps to onClick with the row index as which.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.change_photo)
                .setItems(R.array.change_photo_entries, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

}
