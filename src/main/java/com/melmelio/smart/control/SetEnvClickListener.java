/*
 * Handles the positive button of the debug IP dialog. It writes the edit field's text as key
 * "target" in section "awlogd" of the ini object that the dialog loaded, or removes that key when
 * the field is empty, and then stores it back to its file. A failed write shows a long toast.
 */
package com.melmelio.smart.control;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import org.ini4j.Wini;

/**
 *  Click listener for "Set Env" button
 */
public class SetEnvClickListener implements DialogInterface.OnClickListener
{
    public final DebugIpClickListener owner;
    public final EditText editIpAddr;
    public final Wini winiFile;

    public SetEnvClickListener(DebugIpClickListener o, EditText e, Wini w) {
        owner = o; editIpAddr = e; winiFile = w;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Edit existing config param in logger config file & save it
        try {
            // Both branches call store(), so clearing the field and pressing the button deletes
            // the key from the file instead of saving an empty value.
            if(!editIpAddr.getText().toString().isEmpty())
            {
                winiFile.put("awlogd", "target", editIpAddr.getText());
                winiFile.store();
            }
            else // Remove entry if IP addr is empty
            {
                winiFile.remove("awlogd", "target");
                winiFile.store();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(editIpAddr.getContext(), "Failed to save logger config file", Toast.LENGTH_LONG).show();
        }
    }
}
