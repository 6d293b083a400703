package com.melmelio.smart.control;

import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;

import org.ini4j.Wini;

/**
 *  Click listener for Debug IP address
 */
public class DebugIpClickListener implements View.OnClickListener
{
    public final SmartControlActivity activity;

    public DebugIpClickListener(SmartControlActivity a) {
        activity = a;
    }

    @Override
    public void onClick(View view)
    {
        // Create wini file object & get IP value to show as default
        File pathFile = activity.getFilesDir();
        // The logger config lives in the app's private files directory.
        File file = new File(pathFile, "_awLog.com.awox.kerialed.ini");
        try {
            // Create file if it doesn't exists
            file.createNewFile();
            final Wini winiFile = new Wini();
            winiFile.setFile(file);
            winiFile.load();
            String defaultIp = winiFile.get("awlogd", "target");

            // Inflate dialog_edit_text.xml and get its edit text
            LayoutInflater factory = LayoutInflater.from(activity);
            final View editTextLayout = factory.inflate(R.layout.dialog_edit_text, null);
            // The same loaded Wini object is passed to SetEnvClickListener, so saving keeps the
            // other entries and changes only the target.
            final EditText editIpAddr = (EditText) editTextLayout.findViewById(R.id.edit_text);
            // Show the current target as default
            if(defaultIp != null) {
                // append() leaves the cursor after the existing target.
                editIpAddr.append(defaultIp);
            }

            // Not cancelable, so the dialog closes only through Cancel or Set Env. If any
            // IOException occurs above, no dialog is shown.
            new AlertDialog.Builder(activity)
                    .setView(editTextLayout)
                    .setTitle("Debug IP Address")
                    .setMessage("Enter IP Address to Debug:")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton("Set Env", new SetEnvClickListener(this, editIpAddr, winiFile))
                    .setCancelable(false)
                    .show();

        } catch (IOException ex) { ex.printStackTrace(); }
    }
}
