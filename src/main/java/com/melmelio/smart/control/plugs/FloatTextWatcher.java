/*
 * Enables the given OK button only while the edited text parses as a float after commas become
 * dots. Otherwise it disables the button and logs the text.
 */
package com.melmelio.smart.control.plugs;

import app.feature.CommonHelper;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import com.melmelio.smart.control.common.Log;

public class FloatTextWatcher implements TextWatcher {

    public Button okButton;

    public FloatTextWatcher(Button okButton) {
        this.okButton = okButton;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String textFromEditView = s.toString();
        // Replacing commas lets "3,5" pass as 3.5. An empty field throws and disables the button,
        // while Java float syntax such as "1e3" or "NaN" is accepted.
        textFromEditView = textFromEditView.replace(',', '.');
        try {
            Float.parseFloat(textFromEditView);
            okButton.setEnabled(true);
        } catch (NumberFormatException ex) {
            Log.e(FloatTextWatcher.class.getName(), CommonHelper.concatStrings("FloatTextWatcher.afterTextChanged() : textFromEditView = ", textFromEditView));
            okButton.setEnabled(false);
        }
    }
}
