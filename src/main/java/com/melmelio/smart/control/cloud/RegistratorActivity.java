/*
 * Presents an account creation form, checks it locally, registers the user with Parse, and returns
 * the email address and password to the caller as the activity result. onCreate attaches this
 * activity as the text watcher of the five input fields and fills them from saved state, from
 * values left by the subscription screen, or from the launching intent. It also sets up two
 * show/hide password toggles. Tapping the sign-up button runs signUp, which logs out any current
 * Parse user before creating the new one. On success it starts a background upload of local
 * favorites and preferences and shows a confirmation dialog; dismissing that dialog finishes the
 * activity.
 */
package com.melmelio.smart.control.cloud;

import app.feature.CommonHelper;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.melmelio.core.cloud.SyncAdapter;
import com.melmelio.core.util.InternetUtils;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.ToolbarActivity;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.db.FavoritesHelper;
import com.melmelio.smart.control.db.PreferencesHelper;
import com.melmelio.smart.control.widget.GravatarImageView;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.util.Locale;

/**
 * Acts as the TextWatcher for all five inputs and as the click listener for the sign-up button, so
 * the interface callbacks below are shared by every field.
 */
public class RegistratorActivity extends ToolbarActivity implements TextWatcher, View.OnClickListener {

	/**
	 * Extra keys used both to prefill the form from the launching intent and to return the
	 * credentials in the result intent.
	 */
	public static final String EXTRA_EMAIL_ADDRESS = "email_address";
	public static final String EXTRA_PASSWORD = "password";
	/**
	 * Keys for the saved instance state bundle; onCreate also reads the first three from the
	 * subscription screen's preferences file.
	 */
	public static final String KEY_FIRST_NAME = "first_name";
	public static final String KEY_LAST_NAME = "last_name";
	public static final String KEY_EMAIL_ADDRESS = "email_address";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_PASSWORD_CONFIRMATION = "password_confirmation";
	public static final int LAYOUT_ID = R.layout.activity_account_creation;
	/**
	 * Input wrappers that display validation errors; signUp reads their edit texts, and
	 * afterTextChanged clears their errors.
	 */
	public TextInputLayout mFirstName;
	public TextInputLayout mLastName;
	public TextInputLayout mEmailAddress;
	public TextInputLayout mPassword;
	public TextInputLayout mPasswordConfirmation;
	public GravatarImageView mProfilePhoto;
	public CheckBox mNewsletter;
	/**
	 * Direct references to the inner password fields, used by signUp, the toggles and state saving
	 * instead of going through mPassword and mPasswordConfirmation.
	 */
	public EditText passwordEditText;
	public EditText passwordConfirmationEditText;
	/**
	 * Whether each password field currently shows plain text; both start false, and the toggle
	 * buttons set up in onCreate flip them.
	 */
	public boolean showPassword = false;
	public boolean showPasswordConfirmation = false;
	public ImageButton showPasswordButton;
	public ImageButton showPasswordConfirmationButton;


	/**
	 * Runs every check before stopping, so all field errors appear at once, and only then submits
	 * the account; without connectivity it only logs and returns, leaving the form untouched.
	 */
	private void signUp() {

		if (!InternetUtils.isInternetAvailable(getApplicationContext())) {
			Log.e(this.getLocalClassName(), "Cannot create account without internet access");
			return;
		}
		// hide the keyboard
		View focusedView = getCurrentFocus();
		if (focusedView != null) {
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		}
		// clear all the error
		findViewById(R.id.linear_layout).requestFocus();
		// check input
		boolean error = false;
		String firstName = mFirstName.getEditText().getText().toString();
		if (firstName.isEmpty()) {
			mFirstName.setError(getString(R.string.first_name_required));
			error = true;
		} else if (!Authenticator.isFirstNameValid(firstName)) {
			mFirstName.setError(getString(R.string.first_name_invalid));
			error = true;
		}
		String lastName = mLastName.getEditText().getText().toString();
		if (lastName.isEmpty()) {
			mLastName.setError(getString(R.string.last_name_required));
			error = true;
		} else if (!Authenticator.isLastNameValid(lastName)) {
			mLastName.setError(getString(R.string.last_name_invalid));
			error = true;
		}
		final String emailAddress = mEmailAddress.getEditText().getText().toString().toLowerCase(Locale.ROOT);
		if (emailAddress.isEmpty()) {
			mEmailAddress.setError(getString(R.string.email_address_required));
			error = true;
		} else if (!Authenticator.isEmailAddressValid(emailAddress)) {
			mEmailAddress.setError(getString(R.string.email_address_invalid));
			error = true;
		} else if (!Authenticator.isEmailNotDisposable(emailAddress)){
			mEmailAddress.setError(getString(R.string.email_address_invalid));
			error = true;
		}
		final String password = passwordEditText.getText().toString();
		if (password.isEmpty()) {
			mPassword.setError(getString(R.string.password_required));
			error = true;
		} else if (!Authenticator.isPasswordValid(password)) {
			mPassword.setError(getString(R.string.password_requirement));
			error = true;
		}
		String passwordConfirmation = passwordConfirmationEditText.getText().toString();
		// Compared against the raw password even when the password check failed, so a mismatch is
		// flagged on its own; two empty fields match here, but the empty password has already set
		// an error.
		if (!passwordConfirmation.equals(password)) {
			mPasswordConfirmation.setError(getString(R.string.password_confirmation_incorrect));
			error = true;
		}
		if (error) {
			Log.e(RegistratorActivity.class.getName(), "signUp()");
			return;
		}

		// signup with parse
		final ParseUser user = new ParseUser();
		user.setUsername(emailAddress);
		user.setPassword(password);
		user.setEmail(emailAddress);
		// The names are stored as the custom user fields firstName and lastName.
		user.put("firstName", firstName);
		user.put("lastName", lastName);

		// PROGRESS_MESSAGE is sent before the network work starts, and SUCCEED_MESSAGE is sent as
		// soon as the sign-up callback runs, whatever its outcome.
		notify(this, "PROGRESS_MESSAGE");
		// Any open session is closed first, and sign-up starts only inside the logout callback, so
		// the two never overlap; a logout error is ignored.
		ParseUser.logOutInBackground(new LogOutCallback() {
			@Override
			public void done(ParseException e) {
				user.signUpInBackground(new SignUpCallback() {
					@Override
					public void done(final ParseException e) {
						RegistratorActivity.this.notify(RegistratorActivity.this, "SUCCEED_MESSAGE");
						if (e == null) {
							// upload favorites and settings after sign up
							uploadFavoritesAndPreference();
							// A one-element array lets the show listener store the positive button
							// and the delayed runnable read it, because anonymous classes can only
							// capture effectively final locals.
							final Button[] button = new Button[1];
							Answers.getInstance().logSignUp(new SignUpEvent().putSuccess(true));
							Answers.getInstance().logCustom(new CustomEvent("Signup"));
							// Not cancelable, so only the OK button can close it; the dismiss
							// listener then returns the email and password with RESULT_OK and
							// finishes the activity.
							final AlertDialog dialog = new AlertDialog.Builder(RegistratorActivity.this)
									.setMessage(getString(R.string.link_sent, emailAddress))
									.setCancelable(false)
									.setPositiveButton(android.R.string.ok, null)
									.setOnDismissListener(new DialogInterface.OnDismissListener() {
										@Override
										public void onDismiss(DialogInterface dialog) {
											// return email and password
											Intent data = new Intent();
											data.putExtra(EXTRA_EMAIL_ADDRESS, emailAddress);
											data.putExtra(EXTRA_PASSWORD, password);
											setResult(RESULT_OK, data);
											finish();
										}
									}).create();
							dialog.setOnShowListener(new DialogInterface.OnShowListener() {
								@Override
								public void onShow(DialogInterface arg0) {
									// The button exists only once the dialog is showing, so it is
									// fetched here and hidden until the five-second runnable makes
									// it visible.
									button[0] = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
									button[0].setVisibility(View.INVISIBLE);
								}
							});
							dialog.show();
							// hide the positive button for five seconds
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									button[0].setVisibility(View.VISIBLE);
								}
							}, 5000);
						} else if (e.getCode() == ParseException.CONNECTION_FAILED) {
							// Connection failures and an already used username get their own
							// toasts; any other Parse error is logged to Crashlytics and to the
							// local log with its message and code, followed by a generic toast.
							Toast.makeText(RegistratorActivity.this, R.string.popup_network_error, Toast.LENGTH_SHORT).show();
							Answers.getInstance().logSignUp(new SignUpEvent().putSuccess(false));
						} else if (e.getCode() == ParseException.USERNAME_TAKEN) {
							Toast.makeText(RegistratorActivity.this, R.string.popup_account_already_exists, Toast.LENGTH_SHORT).show();
							Answers.getInstance().logSignUp(new SignUpEvent().putSuccess(false));
						} else {
							Crashlytics.log(android.util.Log.ERROR,"signUpInBackground()", CommonHelper.startBuilder("PARSE ERROR : ")
									.append(e.getMessage())
									.append(" CODE = ")
									.append(e.getCode())
									.toString());
							Crashlytics.logException( new NullPointerException("AWOX_CAUGHT_EXCEPTION_PARSE_ERROR"));
							Log.e(this.getClass().getName(), CommonHelper.startBuilder("signUpInBackground() PARSE ERROR : ")
									.append(e.getMessage())
									.append(" CODE = ")
									.append(e.getCode())
									.toString());
							Toast.makeText(RegistratorActivity.this, R.string.popup_sign_up_error, Toast.LENGTH_SHORT).show();
							Answers.getInstance().logSignUp(new SignUpEvent().putSuccess(false));
						}
					}
				});
			}
		});
	}


	/**
	 * Runs the Parse queries on a background task so they block off the main thread. It is called
	 * only from the successful sign-up callback, so getCurrentUser refers to the account just
	 * created.
	 */
	private void uploadFavoritesAndPreference() {

		new AsyncTask<Void, Void, Void>() {
			@Override
			public Void doInBackground(Void... params) {
				FavoritesHelper.init(getApplicationContext());
				// Records the newsletter checkbox state through PreferencesHelper before the
				// upload starts.
				PreferencesHelper.insert(mHelper, mNewsletter.isChecked());
				SyncAdapter adapter = new SyncAdapter(getApplicationContext(), false, false);
				ParseUser user = ParseUser.getCurrentUser();
				try {
					// Fetches the user's existing Preferences and LightingFavorite objects and
					// hands each result set, together with the user, to the adapter. A
					// ParseException in the first find also skips the favorites upload, because
					// both calls share one try block and the exception is only printed.
					adapter.onUploadPreferences(new ParseQuery<>("Preferences")
							.whereEqualTo("owner", user)
							.find(), user);
					adapter.onUploadFavorites(new ParseQuery<>("LightingFavorite")
							.whereEqualTo("owner", user)
							.find(), user);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Fires after an edit in any of the five fields: it refreshes the profile photo from the
	 * current email text and clears every field's error, not just the edited one's.
	 */
	@Override
	public void afterTextChanged(Editable s) {

		mProfilePhoto.afterTextChanged(mEmailAddress.getEditText().getText());
		// reset error
		mFirstName.setError(null);
		mLastName.setError(null);
		mEmailAddress.setError(null);
		mPassword.setError(null);
		mPasswordConfirmation.setError(null);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// unused
	}

	/**
	 * Only the sign-up button is routed here; clicks on other views do nothing.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.sig_up) {
			signUp();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The snackbar manager shows its messages inside the root frame layout; onResume later
		// asks it to check internet access.
		FrameLayout layout = (FrameLayout) findViewById(R.id.rootLayout);
		mSnackbarManager.setParent(layout);

		mProfilePhoto = (GravatarImageView) findViewById(R.id.profile_photo);
		mFirstName = (TextInputLayout) findViewById(R.id.first_name);
		mLastName = (TextInputLayout) findViewById(R.id.last_name);
		mEmailAddress = (TextInputLayout) findViewById(R.id.email_address);
		mPassword = (TextInputLayout) findViewById(R.id.password);
		mPasswordConfirmation = (TextInputLayout) findViewById(R.id.password_confirmation);
		passwordEditText = (EditText) findViewById(R.id.password_edittext);
		showPasswordButton = (ImageButton) findViewById(R.id.show_password_button);
		passwordConfirmationEditText = (EditText) findViewById(R.id.password_confirmation_edittext);
		showPasswordButton = (ImageButton) findViewById(R.id.show_password_confirmation_button);
		mProfilePhoto.setDefaultImageResId(R.drawable.profile_photo);
		// Watchers are attached before the fields are filled below, so the prefill appends also
		// pass through afterTextChanged.
		mFirstName.getEditText().addTextChangedListener(this);
		mLastName.getEditText().addTextChangedListener(this);
		mEmailAddress.getEditText().addTextChangedListener(this);
		passwordEditText.addTextChangedListener(this);
		passwordConfirmationEditText.addTextChangedListener(this);
		TextView legalNotice = (TextView) findViewById(R.id.legal_notice);
		legalNotice.setMovementMethod(LinkMovementMethod.getInstance());
		findViewById(R.id.sig_up).setOnClickListener(this);
		// Saved state takes priority. On a fresh start, the subscription screen's stored names and
		// email are used only when all three are present, and they are cleared so they apply once.
		// Otherwise the intent's email and password prefill the form, with the password going into
		// both password fields.
		if (savedInstanceState == null) {
			// restore the fields stored by the subscription screen
			SharedPreferences prefs =
					getSharedPreferences("com.melmelio.smart.control.SubscriptionActivity", MODE_PRIVATE);
			if (prefs.contains(KEY_FIRST_NAME) && prefs.contains(KEY_LAST_NAME) && prefs.contains(KEY_EMAIL_ADDRESS)) {
				mFirstName.getEditText().append(prefs.getString(KEY_FIRST_NAME, ""));
				mLastName.getEditText().append(prefs.getString(KEY_LAST_NAME, ""));
				mEmailAddress.getEditText().append(prefs.getString(KEY_EMAIL_ADDRESS, ""));
				// clear
				prefs.edit().clear().apply();
			} else {
				// otherwise fill in from the intent extras
				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					mEmailAddress.getEditText().append(extras.getString(EXTRA_EMAIL_ADDRESS, ""));
					passwordEditText.append(extras.getString(EXTRA_PASSWORD, ""));
					passwordConfirmationEditText.append(extras.getString(EXTRA_PASSWORD, ""));
				}
			}
		} else {
			mFirstName.getEditText().append(savedInstanceState.getString(KEY_FIRST_NAME, ""));
			mLastName.getEditText().append(savedInstanceState.getString(KEY_LAST_NAME, ""));
			mEmailAddress.getEditText().append(savedInstanceState.getString(KEY_EMAIL_ADDRESS, ""));
			passwordEditText.append(savedInstanceState.getString(KEY_PASSWORD, ""));
			passwordConfirmationEditText.append(savedInstanceState.getString(KEY_PASSWORD_CONFIRMATION, ""));
		}

		mNewsletter = (CheckBox) findViewById(R.id.newsletter_cb);

		passwordEditText = (EditText) findViewById(R.id.password_edittext);
		showPasswordButton = (ImageButton) findViewById(R.id.show_password_button);
		// Each tap switches between masked and plain text; the icon shows ic_hide_password while
		// the text is masked and ic_show_password while it is visible.
		showPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The caret position is read before setInputType and reapplied after it, so the
				// caret stays where the user left it.
				int selectionStart = passwordEditText.getSelectionStart();
				if (showPassword) {
					passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					showPassword = false;
					showPasswordButton.setBackground(getResources().getDrawable(R.drawable.ic_hide_password));
				} else {
					passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
					showPassword = true;
					showPasswordButton.setBackground(getResources().getDrawable(R.drawable.ic_show_password));
				}
				passwordEditText.setSelection(selectionStart);
			}
		});
		passwordConfirmationEditText = (EditText) findViewById(R.id.password_confirmation_edittext);
		showPasswordConfirmationButton = (ImageButton) findViewById(R.id.show_password_confirmation_button);
		// Same toggle for the confirmation field, with its own flag and button.
		showPasswordConfirmationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int selectionStart = passwordConfirmationEditText.getSelectionStart();
				if (showPasswordConfirmation) {
					passwordConfirmationEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					showPasswordConfirmation = false;
					showPasswordConfirmationButton.setBackground(getResources().getDrawable(R.drawable.ic_hide_password));
				} else {
					passwordConfirmationEditText.setInputType(InputType.TYPE_CLASS_TEXT);
					showPasswordConfirmation = true;
					showPasswordConfirmationButton.setBackground(getResources().getDrawable(R.drawable.ic_show_password));
				}
				passwordConfirmationEditText.setSelection(selectionStart);
			}
		});
	}


	/**
	 * Detaches the watchers that onCreate registered on all five fields.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mFirstName.getEditText().removeTextChangedListener(this);
		mLastName.getEditText().removeTextChangedListener(this);
		mEmailAddress.getEditText().removeTextChangedListener(this);
		passwordEditText.removeTextChangedListener(this);
		passwordConfirmationEditText.removeTextChangedListener(this);
	}

	@Override
	public void onPause() {
		// Sends the same SUCCEED_MESSAGE used after sign-up each time the activity pauses.
		notify(this, "SUCCEED_MESSAGE");
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-checks connectivity through the snackbar manager each time the screen returns; signUp
		// separately refuses to run offline.
		mSnackbarManager.checkInternetAccess(true);
	}

	/**
	 * Saves all five field values, passwords included, under the KEY_ constants that onCreate
	 * reads back when savedInstanceState is non-null.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_FIRST_NAME, mFirstName.getEditText().getText().toString());
		outState.putString(KEY_LAST_NAME, mLastName.getEditText().getText().toString());
		outState.putString(KEY_EMAIL_ADDRESS, mEmailAddress.getEditText().getText().toString());
		outState.putString(KEY_PASSWORD, passwordEditText.getText().toString());
		outState.putString(KEY_PASSWORD_CONFIRMATION, passwordConfirmationEditText.getText().toString());
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// unused
	}

	/**
	 * This override is the only place in this class that sets the layout, using LAYOUT_ID.
	 */
	@Override
	public void setContentView() {
		setContentView(LAYOUT_ID);
	}

	@Override
	public String[] onRegisterScanner() {
		return null;
	}
}
