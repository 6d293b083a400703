/*
 * Shows a one-field email dialog for either a password reset or a verification-link resend; the
 * type argument given to instantiate chooses which. onCreateDialog builds the view and picks the
 * title and positive-button text from that type. onStart replaces the positive button's click
 * handling, so an invalid address keeps the dialog open with an error shown. For a valid address,
 * the host activity is cast to the matching listener interface and called, then the dialog is
 * dismissed. The host activity must therefore implement the listener for each type it opens.
 */
package com.melmelio.smart.control.cloud;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;

import com.melmelio.smart.control.R;

/**
 * This class is a Fragment for custom dialog. The content of this Fragment is
 * capable to have an email address EditText.
 * <p/>
 *
 */
public class CustomDialogFragment extends DialogFragment implements
        DialogInterface.OnClickListener, TextWatcher {
    public static final String KEY_EMAIL_ADDRESS = "email_address";
    public static final String KEY_TYPE = "type";

    public static final String TYPE_RESEND_LINK = "resend_link";
    public static final String TYPE_RESET_PASSWORD = "reset_password";

    public TextInputLayout mEmailAddress;

    /**
     * Stores the email and type in the arguments bundle, because onCreateDialog and the click
     * handler read them back from getArguments rather than from fields.
     */
    public static CustomDialogFragment instantiate(String emailAddress, String type) {
        Bundle arguments = new Bundle();
        arguments.putString(KEY_EMAIL_ADDRESS, emailAddress);
        arguments.putString(KEY_TYPE, type);

        CustomDialogFragment customDialogFragment = new CustomDialogFragment();
        customDialogFragment.setArguments(arguments);

        return customDialogFragment;
    }

    @Override
    public void afterTextChanged(Editable s) {
        mEmailAddress.setError(null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing.
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // The type must not be null. Any value other than TYPE_RESET_PASSWORD gets the resend
        // title and an OK button.
        String emailAddress = arguments.getString(KEY_EMAIL_ADDRESS);
        String type = arguments.getString(KEY_TYPE);

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        // Inflates with a null parent, which is why InflateParams is suppressed; the AlertDialog
        // provides the container through setView.
        View view = layoutInflater.inflate(R.layout.dialog_fragment_reset_password, null);
        mEmailAddress = (TextInputLayout) view.findViewById(R.id.email_address);
        mEmailAddress.getEditText().append(emailAddress);

        return new AlertDialog.Builder(getActivity())
                .setTitle(type.equals(TYPE_RESET_PASSWORD) ? R.string.reset_password :
                        R.string.resend_link)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, this)
                .setPositiveButton(type.equals(TYPE_RESET_PASSWORD) ? R.string.reset :
                        android.R.string.ok, this)
                .create();
    }

    /**
     * Used for the negative button, where the AlertDialog dismisses itself. The positive button's
     * handler is replaced in onStart, so this never handles a valid submit.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Do nothing.
    }

    @Override
    public void onStart() {
        super.onStart();

        mEmailAddress.getEditText().addTextChangedListener(this);
        // Running this once at start clears any error left on the field.
        afterTextChanged(mEmailAddress.getEditText().getText());

        // The dialog's buttons exist only after it has been shown, which DialogFragment does in
        // onStart. That is why this lookup comes after super.onStart.
        final AlertDialog alertDialog = (AlertDialog) getDialog();
        // A plain View click listener replaces the dialog's built-in handler, so the dialog no
        // longer dismisses itself on click. It closes only through the dismiss call on a valid
        // address.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String emailAddress = mEmailAddress.getEditText().getText().toString();
                        if (emailAddress.isEmpty()) {
                            mEmailAddress.setError(getString(R.string.email_address_required));
                        } else if (!Authenticator.isEmailAddressValid(emailAddress)) {
                            mEmailAddress.setError(getString(R.string.email_address_invalid));
                        } else {
                            // Pass the email address to the activity for the requested action
                            String type = getArguments().getString(KEY_TYPE);
                            // For an unrecognised type no listener is called, but the dialog is
                            // still dismissed.
                            if (type.equals(TYPE_RESET_PASSWORD)) {
                                ((OnResetPasswordListener) getActivity())
                                        .onResetPassword(emailAddress);
                            } else if(type.equals(CustomDialogFragment.TYPE_RESEND_LINK)) {
                                ((OnResendLinkListener) getActivity())
                                        .onResendLink(emailAddress);
                            }
                            alertDialog.dismiss();
                        }
                    }
                });
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with the registration in onStart, so each start adds exactly one watcher.
        mEmailAddress.getEditText().removeTextChangedListener(this);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing.
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    public interface OnResetPasswordListener {
        void onResetPassword(String emailAddress);
    }

    public interface OnResendLinkListener {
        void onResendLink(String emailAddress);
    }
}
