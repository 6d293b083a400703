/*
 * Drives the sign-in screen. On start it decides whether a demo build or an already verified Parse
 * user lets login be skipped; otherwise it asks the Smart Lock credentials client for a saved
 * id-password pair that can fill the form and call logIn. logIn validates both fields, logs out
 * and back into Parse, registers an Android account with automatic sync, and may save the
 * credential back to Smart Lock, whose outcome arrives in onResult. When login is skipped,
 * onResume calls postponeLogin, which either requests a sync and leaves navigation to mReceiver,
 * or calls goToHome at once. Resolution screens return through onActivityResult, keyed by the
 * REQUEST_ constants.
 */
package com.melmelio.smart.control;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.melmelio.core.DeviceScanner;
import com.melmelio.core.cloud.AccountManager;
import com.melmelio.core.cloud.SyncAdapter;
import com.melmelio.core.db.HomeContract;
import com.melmelio.core.util.AccountUtils;
import com.melmelio.core.util.CredentialsUtils;
import com.melmelio.core.util.InternetUtils;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.smart.control.cloud.Authenticator;
import com.melmelio.smart.control.cloud.AuthenticatorActivity;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.db.FavoritesHelper;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.parse.LogInCallback;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.tenmiles.helpstack.HSHelpStack;
import com.tenmiles.helpstack.gears.HSHappyfoxGear;

import java.util.Arrays;
import java.util.Map;

public class LoginActivity extends AuthenticatorActivity implements ResultCallback {

	/**
	 * Created in onStart only when the login screen is shown, so it stays null when login is
	 * skipped.
	 */
	public CredentialsClient mCredentialsClient;

	public static final int LAYOUT_ID = R.layout.activity_authenticator;
	/**
	 * Request codes passed to startResolutionForResult and matched in onActivityResult: SAVE for a
	 * Smart Lock save resolution started in onResult, CREDENTIALS for a read resolution started in
	 * onResult, READ for the read resolution started from onStart.
	 */
	public static final int REQUEST_CREDENTIALS_SAVE = 1;
	public static final int REQUEST_CREDENTIALS = 2;
	public static final int REQUEST_CREDENTIALS_READ = 3;
	/**
	 * Lower bound for the Play services library version constant checked in
	 * checkGooglePlayServiceAvailability.
	 */
	public static final int MIN_VERSION_GOOGLE_PLAY_SERVICES = 12451000;

	/**
	 * True only when the device reports Play services as SUCCESS and the library's compile-time
	 * version code is at least MIN_VERSION_GOOGLE_PLAY_SERVICES. logIn uses it to decide whether
	 * to try a Smart Lock save.
	 */
	public static boolean checkGooglePlayServiceAvailability(Context pContext) {
		return (GooglePlayServicesUtil.isGooglePlayServicesAvailable(pContext) == ConnectionResult.SUCCESS) && (GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE >= MIN_VERSION_GOOGLE_PLAY_SERVICES);
	}

	/**
	 * Receiver for finishing sync.
	 */
	public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered for SYNC_FINISHED only between onResume and onPause, so the progress
			// dialog is dismissed and home is opened only while this screen is in the foreground.
			hideProgressDialog();

			goToHome();
		}
	};
	/**
	 * Display login screen.
	 */
	public boolean displayLoginScreen = true;

	/**
	 * EditText to input the password
	 */
	public EditText passwordEditText;
	/**
	 * ImageButton to show the password
	 */
	public ImageButton showPasswordButton;
	/**
	 * Boolean to show the password / hide the password
	 */
	public boolean showPassword = false;

	/**
	 * Calls postponeLogin only when hide is false; with true it does nothing.
	 */
	private void displaySplashscreen(boolean hide) {
		if (!hide) {
			postponeLogin();
		}
	}

	/**
	 * Finishes this screen before starting the next one, so back does not return to login. In a
	 * demo build, or once RoomUtils reports the migration done, it starts the gateway scan, opens
	 * SmartControlActivity and records a successful login. Otherwise it opens
	 * PendingActionActivity and logs no analytics.
	 */
	private void goToHome() {
		finish();

		if (BuildConfig.DEMO_MODE || (RoomUtils.isMigrationDone(this))) {
			DeviceScanner.getInstance().startGatewareScan();
			startActivity(new Intent(getApplicationContext(), SmartControlActivity.class));
			Answers.getInstance().logLogin(new LoginEvent().putSuccess(true));
			Answers.getInstance().logCustom(new CustomEvent("Login"));
		} else {
			startActivity(new Intent(getApplicationContext(), PendingActionActivity.class));
		}
	}

	private void logIn() {
		// Without internet the method only logs and returns, and the user gets no on-screen error
		// from here.
		if (!InternetUtils.isInternetAvailable(getApplicationContext())) {
			Log.e(getLocalClassName(), "logIn() Cannot login without internet access");
			return;
		}

		// Hides the soft keyboard of whichever view has focus, if any, before validation errors
		// are shown.
		View lView = getCurrentFocus();
		if (null != lView) {
			InputMethodManager lImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			lImm.hideSoftInputFromWindow(lView.getWindowToken(), 0);
		}

		// Moves focus to the container so no input field keeps focus.
		findViewById(R.id.linear_layout).requestFocus();

		// Both fields are always checked before cancel is tested, so the email and the password
		// can each show their own error in one pass.
		boolean cancel = false;

		final String emailAddress = mEmailAddress.getEditText().getText().toString();

		// Check for a valid email address.
		if (emailAddress.isEmpty()) {
			Log.e(LoginActivity.class.getName(), "logIn() emailAddress is empty");
			mEmailAddress.setError(getString(R.string.email_address_required));
			cancel = true;
		} else if (!Authenticator.isEmailAddressValid(emailAddress)) {
			Log.e(LoginActivity.class.getName(), "logIn() emailAddress is not valid");
			mEmailAddress.setError(getString(R.string.email_address_invalid));
			cancel = true;
		}

		// Check for a valid password.
		final String password = mPassword.getEditText().getText().toString();
		if (password.isEmpty()) {
			Log.e(LoginActivity.class.getName(), "logIn() password is empty");
			mPassword.setError(getString(R.string.password_required));
			cancel = true;
		} else if (!Authenticator.isPasswordValid(password)) {
			Log.e(LoginActivity.class.getName(), "logIn() password is not valid");
			mPassword
					.setError(getString(R.string.password_requirement));
			cancel = true;
		}

		if (cancel) {
			Log.e(LoginActivity.class.getName(), "logIn() error");
		} else {
			// Logging out first drops any previous Parse session. The login runs inside the logout
			// callback whatever that callback's error is.
			showProgressDialog();
			ParseUser.logOutInBackground(new LogOutCallback() {
				@Override
				public void done(ParseException e) {
					ParseUser.logInInBackground(emailAddress, password, new LogInCallback() {
						@Override
						public void done(ParseUser user, ParseException e) {
							// Cleared before the outcome is known. In this method it is set back
							// to true only when adding the Android account fails.
							AccountUtils.mIsLoggedOut = false;
							if (null != user) {
								// The rest of the setup runs only for a user whose emailVerified
								// flag is true. Otherwise the branch below shows the not-verified
								// dialog.
								if (user.getBoolean("emailVerified")) {
									updateProgressDialogMessage(getString(R.string.cloud_initializing));
									// Links this device's Parse installation to the user, saving
									// in the background without waiting.
									ParseInstallation installation = ParseInstallation.getCurrentInstallation();
									installation.put("user", user);
									installation.saveInBackground();
									final AccountManager accountManager = AccountManager.getInstance(LoginActivity.this);
									final Account[] accounts = accountManager.getAccountsByType("com.melmelio");
									final Account account = new Account(emailAddress, "com.melmelio");
									// Account equality compares name and type, so an account that
									// already exists for this email is not added again.
									if (!Arrays.asList(accounts).contains(account)) {
										try {
											// Stores the password with the new account so the sync
											// setup below has an account to attach to.
											accountManager.getAccountManager().addAccountExplicitly(account, password, null);
										} catch (SecurityException ex) {
											Log.e("LoginActivity",
															new StringBuilder("logIn() Error occured in addAccountExplicitly() ").append(ex.getMessage())
																			.toString());
											ex.printStackTrace();
											hideProgressDialog();
											Toast.makeText(LoginActivity.this, R.string.popup_log_in_error, Toast.LENGTH_SHORT).show();
											Answers.getInstance().logLogin(new LoginEvent().putSuccess(false));
											AccountUtils.mIsLoggedOut = true;
											return;
										}
									}
									// Turns on global auto-sync, enables sync of
									// HomeContract.AUTHORITY for this account and requests a sync
									// right away. Nothing on this success path hides the progress
									// dialog or navigates, which leaves that to mReceiver if a
									// SYNC_FINISHED broadcast arrives.
									ContentResolver.setMasterSyncAutomatically(true);
									ContentResolver.setSyncAutomatically(account, HomeContract.AUTHORITY, true);
									SyncAdapter.requestSync(LoginActivity.this, false, null);

									// "authAccount" and "accountType" match the AccountManager
									// result keys for account name and type. They are handed back
									// as the authenticator result and as the activity result.
									Intent lIntent = new Intent();
									lIntent.putExtra("authAccount", emailAddress);
									lIntent.putExtra("accountType", "com.melmelio");

									setAccountAuthenticatorResult(lIntent.getExtras());
									setResult(RESULT_OK, lIntent);

									// Passes the Parse user's id, email and first and last names
									// to the help-desk gear. The cast requires the configured gear
									// to be an HSHappyfoxGear.
									HSHappyfoxGear lGear = (HSHappyfoxGear) HSHelpStack.getInstance(LoginActivity.this.getApplicationContext()).getGear();
									lGear.setParseUserId(user.getObjectId());
									lGear.setParseUserEmail(user.getUsername());
									lGear.setParseUserFirstName(user.getString("firstName"));
									lGear.setParseUserLastName(user.getString("lastName"));

									// Ask Google Smart Lock to save the credential
									if (checkGooglePlayServiceAvailability(getApplicationContext())) {
										// Store the credential in Smart Lock
										final Credential lCredential = new Credential.Builder(emailAddress)
												.setName(emailAddress)
												.setPassword(password)
												.build();

										// blockingConnect cannot run on the main thread. So the
										// shared application client connects in doInBackground,
										// and the save is issued in onPostExecute back on the main
										// thread, with its result delivered to this activity's
										// onResult.
										new AsyncTask<GoogleApiClient, Void, GoogleApiClient>() {
											private final GoogleApiClient.OnConnectionFailedListener mFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
												@Override
												public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
													Log.e(getClass().getName(), "onConnectionFailed() : " + connectionResult);
												}
											};

											@Override
											public GoogleApiClient doInBackground(GoogleApiClient... params) {
												// The failure listener exists only to log connection
												// errors while connecting.
												params[0].registerConnectionFailedListener(mFailedListener);
												params[0].blockingConnect();
												return params[0];
											}

											@Override
											public void onPostExecute(GoogleApiClient pGoogleApiClient) {
												// Removed after connecting so repeated logins do not
												// pile up listeners on the application-wide client.
												// If the client did not connect, the save is skipped
												// without notice.
												pGoogleApiClient.unregisterConnectionFailedListener(mFailedListener);
												if (pGoogleApiClient.isConnected()) {
													// If Google API is connected, then store the credential in Smart Lock
													Auth.CredentialsApi.save(pGoogleApiClient, lCredential).setResultCallback(LoginActivity.this);
												}
											}
										}.execute(((SmartControlApplication) getApplicationContext()).getGoogleCredentialsApiClient());
									} else {
										Log.e(getClass().getName(), "Current version of GOOGLE PLAY SERVICES is too old to use Google Smart Lock");
									}
								} else {
									hideProgressDialog();
									new AlertDialog.Builder(LoginActivity.this).setMessage(R.string.link_not_verified)
													.setPositiveButton(android.R.string.ok, null).show();
									Answers.getInstance().logLogin(new LoginEvent().putSuccess(false));
								}
							} else if (null != e && e.getCode() == ParseException.CONNECTION_FAILED) {
								// Each error branch hides the dialog and logs a failed login.
								// CONNECTION_FAILED maps to a network toast, OBJECT_NOT_FOUND to
								// an invalid email or password toast, and EMAIL_NOT_FOUND to a
								// not-validated dialog.
								hideProgressDialog();
								Toast.makeText(LoginActivity.this, R.string.popup_network_error, Toast.LENGTH_SHORT).show();
								Answers.getInstance().logLogin(new LoginEvent().putSuccess(false));
							} else if (null != e && e.getCode() == ParseException.OBJECT_NOT_FOUND) {
								hideProgressDialog();
								Toast.makeText(LoginActivity.this, R.string.popup_invalid_email_password, Toast.LENGTH_SHORT).show();
								Answers.getInstance().logLogin(new LoginEvent().putSuccess(false));
							} else if (null != e && e.getCode() == ParseException.EMAIL_NOT_FOUND) {
								hideProgressDialog();
								Answers.getInstance().logLogin(new LoginEvent().putSuccess(false));
								// The dialog is skipped while the activity is finishing, because
								// it needs a live window to attach to.
								if (!isFinishing()) {
									new AlertDialog.Builder(LoginActivity.this).setMessage(getString(R.string.popup_account_not_validated))
													.setPositiveButton(android.R.string.ok, null).show();
								}
							} else {
								// Any other outcome sends the Parse message and code to
								// Crashlytics, as a log line and a logged exception, then shows a
								// generic error toast.
								hideProgressDialog();
								Crashlytics.log(android.util.Log.ERROR,
												"ParseUser.logOutInBackground()",
												new StringBuilder("PARSE ERROR : ").append(e.getMessage()).append(" CODE = ").append(e.getCode()).toString());
								Crashlytics.logException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_PARSE_ERROR"));
								Log.e(getClass().getName(),
												new StringBuilder("ParseUser.logOutInBackground() PARSE ERROR : ").append(e.getMessage())
																.append(" CODE = ")
																.append(e.getCode())
																.toString());
								Toast.makeText(LoginActivity.this, R.string.popup_log_in_error, Toast.LENGTH_SHORT).show();
								Answers.getInstance().logLogin(new LoginEvent().putSuccess(false));
							}
						}
					});
				}
			});
		}

	}

	/**
	 * Acts only on id-password credentials, meaning those with no account type; any other
	 * credential is ignored. It stores the credential on the application, fills both fields and
	 * calls logIn, so a retrieved credential signs in without typing.
	 */
	private void onCredentialSuccess(Credential pCredential) {
		if (pCredential.getAccountType() == null) {
			// An id-password credential was retrieved. Sign the user in using password based authentication.
			((SmartControlApplication) getApplicationContext()).setSmartLockCredential(pCredential);
			mEmailAddress.getEditText().setText(pCredential.getId());
			mPassword.getEditText().setText(pCredential.getPassword());
			logIn();
		}
	}

	private void postponeLogin() {
		final boolean connected = InternetUtils.isInternetAvailable(getApplicationContext());
		final Map<String, String> lCredentials = CredentialsUtils.getCredentials(getApplicationContext());
		// hasSomethingToSync is true only outside demo mode when the stored credentials have no
		// MESH_PASSWORD entry. For example, in a normal build with no MESH_PASSWORD while online,
		// it shows progress and requests a sync. Offline, or with MESH_PASSWORD present, it goes
		// home at once.
		boolean hasSomethingToSync = BuildConfig.DEMO_MODE ? false : lCredentials.get("MESH_PASSWORD") == null;
		if (hasSomethingToSync && connected) {
			showProgressDialog();
			ContentResolver.setMasterSyncAutomatically(true);
			SyncAdapter.requestSync(this, false, null);
		} else {
			// Demo builds seed demo credentials and favorites before going home.
			if (BuildConfig.DEMO_MODE) {
				CredentialsUtils.initDemoCredentials(getApplicationContext());
				FavoritesHelper.init(getApplicationContext());
			}
			goToHome();
		}
	}

	/**
	 * Opens the Play services resolution screen, whose outcome returns to onActivityResult under
	 * requestCode. A failure to send the intent is only logged.
	 */
	private void resolveResult(ResolvableApiException rae, int requestCode) {
		try {
			rae.startResolutionForResult(LoginActivity.this, requestCode);
		} catch (IntentSender.SendIntentException e) {
			Log.e(this.getLocalClassName(), "Failed to send resolution.", e);
		}
	}

	@Override
	public void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
		super.onActivityResult(pRequestCode, pResultCode, pData);
		// Save and generic credential results are only logged when not RESULT_OK. Only
		// REQUEST_CREDENTIALS_READ acts: it reads the Credential from the extras and signs in with
		// it.
		if (pRequestCode == REQUEST_CREDENTIALS_SAVE) {
			if (pResultCode != RESULT_OK) {
				Log.e(getLocalClassName(), "onActivityResult() REQUEST_CREDENTIALS_SAVE not OK : resultCode = " + pResultCode);
			}
		} else if (pRequestCode == REQUEST_CREDENTIALS) {
			if (pResultCode != RESULT_OK) {
				Log.e(getLocalClassName(), "onActivityResult() REQUEST_CREDENTIALS not OK : resultCode = " + pResultCode);
			}
		} else if (pRequestCode == REQUEST_CREDENTIALS_READ) {
			// Received a credential from the credential API.
			if (pResultCode == RESULT_OK) {
				Credential lCredential = pData.getParcelableExtra(Credential.EXTRA_KEY);
				onCredentialSuccess(lCredential);
			} else {
				Log.e(getLocalClassName(), "onActivityResult() REQUEST_CREDENTIALS_READ not OK : resultCode = " + pResultCode);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Makes the inherited logo visible again before the default back handling.
		mLogo.setVisibility(View.VISIBLE);
		super.onBackPressed();
	}

	@Override
	public void onClick(View pV) {
		// Routes the four inherited buttons to their handlers. Any other view id is ignored.
		switch (pV.getId()) {
			case R.id.log_in:
				logIn();
				break;
			case R.id.create_account:
				createAccount();
				break;
			case R.id.forgot_password:
				resetPassword();
				break;
			case R.id.validation_email:
				resendValidationEmail();
				break;
		}
	}

	@Override
	public void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		final FrameLayout lFrame = ((FrameLayout) findViewById(R.id.rootLayout));
		// Attaches the snackbar manager to this layout's root frame so its messages appear on this
		// screen.
		mSnackbarManager.setParent(lFrame);

		passwordEditText = ((EditText) findViewById(R.id.password_edittext));
		showPasswordButton = ((ImageButton) findViewById(R.id.show_password_button));
		showPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cursor position is saved and restored so it stays in place after the input
				// type changes. Hidden mode uses the password variation with ic_hide_password;
				// visible mode uses plain text with ic_show_password.
				final int cursorPosition = passwordEditText.getSelectionStart();
				if (showPassword) {
					passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					showPassword = false;
					showPasswordButton.setBackground(getResources().getDrawable(R.drawable.ic_hide_password));
				} else {
					passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
					showPassword = true;
					showPasswordButton.setBackground(getResources().getDrawable(R.drawable.ic_show_password));
				}
				passwordEditText.setSelection(cursorPosition);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registerReceiver call in onResume.
		unregisterReceiver(mReceiver);
	}

	/**
	 * Handles results of the Auth.CredentialsApi calls, such as the save issued in logIn. A
	 * successful credential request signs in, and RESOLUTION_REQUIRED opens the chooser under
	 * REQUEST_CREDENTIALS. Any other result is treated as a save result: on failure a resolution
	 * is started under REQUEST_CREDENTIALS_SAVE when one exists, otherwise the failure is only
	 * logged.
	 */
	@Override
	public void onResult(@NonNull Result pResult) {
		if (pResult instanceof CredentialRequestResult) {
			com.google.android.gms.common.api.Status lStatus = pResult.getStatus();
			if (lStatus.isSuccess()) {
				// Successfully read the credential without any user interaction.
				CredentialRequestResult lCR = (CredentialRequestResult) pResult;
				Credential lCredential = lCR.getCredential();
				onCredentialSuccess(lCredential);
			} else {
				if (lStatus.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
					try {
						lStatus.startResolutionForResult(LoginActivity.this, REQUEST_CREDENTIALS);
					} catch (IntentSender.SendIntentException e) {
						Log.e(getLocalClassName(), "onResult() CredentialRequestResult : SendIntentException : " + e.getMessage());
						e.printStackTrace();
					}
				}
			}
		} else {
			// Result of saving the credential in Smart Lock.
			com.google.android.gms.common.api.Status lStatus = pResult.getStatus();
			if (!lStatus.isSuccess()) {
				// Try to resolve the save request.
				if (lStatus.hasResolution()) {
					try {
						lStatus.startResolutionForResult(LoginActivity.this, REQUEST_CREDENTIALS_SAVE);
					} catch (IntentSender.SendIntentException e) {
						// Could not resolve the request
						Log.e(getLocalClassName(), "onResult() " + e.getMessage());
					}
				} else {
					// Request has no resolution
					Log.e(getLocalClassName(), "onResult() saving smart lock credential failed : status message = " + lStatus.getStatusMessage());
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mSnackbarManager.checkInternetAccess(true);

		// Registers for the sync-finished broadcast on every resume, balanced by onPause.
		registerReceiver(mReceiver,
						new IntentFilter("com.melmelio.smart.control.action.SYNC_FINISHED"));

		((SmartControlApplication) getApplicationContext()).disableRegionBootstrap();

		final Toolbar lToolbar = (Toolbar) findViewById(R.id.toolbar);
		// The toolbar stays hidden on this screen.
		lToolbar.setVisibility(View.GONE);

		// displayLoginScreen is set in onStart, which runs before onResume, so a demo build or
		// verified session goes straight to postponeLogin.
		if (!displayLoginScreen) {
			postponeLogin();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Demo builds never show the login form; otherwise a current Parse user with emailVerified
		// true skips it. The flag is only ever cleared, never set back to true.
		if (BuildConfig.DEMO_MODE) {
			displayLoginScreen = false;
		} else {
			final ParseUser currentUser = ParseUser.getCurrentUser();
			// The null check comes before the cast because unboxing a missing value would throw a
			// NullPointerException.
			if (null != currentUser && null != currentUser.get("emailVerified") && (boolean) currentUser.get("emailVerified")) {
				displayLoginScreen = false;
			}
		}

		if (displayLoginScreen) {
			// Requests saved password credentials. A success signs in through onCredentialSuccess.
			mCredentialsClient = Credentials.getClient(getApplicationContext());
			CredentialRequest request = new CredentialRequest.Builder().setPasswordLoginSupported(true).build();
			mCredentialsClient.request(request).addOnCompleteListener(
							new OnCompleteListener<CredentialRequestResponse>() {
								@Override
								public void onComplete(@NonNull Task<CredentialRequestResponse> task) {
									if (task.isSuccessful()) {
										onCredentialSuccess(task.getResult().getCredential());
										return;
									}

									// Try to resolve the request
									Exception e = task.getException();
									// A resolvable error opens the chooser under
									// REQUEST_CREDENTIALS_READ. A plain ApiException is only
									// logged, leaving manual sign-in, and other exceptions are
									// ignored.
									if (e instanceof ResolvableApiException) {
										ResolvableApiException rae = (ResolvableApiException) e;
										resolveResult(rae, REQUEST_CREDENTIALS_READ);
									} else if (e instanceof ApiException) {
										// The user must create an account or sign in manually.
										Log.e(LoginActivity.this.getLocalClassName(), "Unsuccessful credential request.", e);

										ApiException ae = (ApiException) e;
										ae.getStatusCode();
									}
								}
							});
		}
	}

	@Override
	public void setContentView() {
		// Inflates LAYOUT_ID as this screen's content.
		setContentView(LAYOUT_ID);
	}
}
