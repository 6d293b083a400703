/*
 * Cloud code of the local Parse server (stubs/parse-server).
 *
 * The app's cloud functions, written from what the app's callers (ParseCloud.callFunction) expect
 * of them. The app calls one: resendVerifyEmail (AuthenticatorActivity.onResendLink).
 */

/*
 * resendVerifyEmail {email}: sends the e-mail verification link of the account with this address
 * again. Fails with code 141 (SCRIPT_FAILED) and the message the app reads:
 * INVALID_USER when no account has this address, EMAIL_VERIFIED when it is already verified.
 */
Parse.Cloud.define('resendVerifyEmail', async (request) => {
  const email = request.params.email;
  const user = await new Parse.Query(Parse.User).equalTo('email', email).first({ useMasterKey: true });
  if (!user) {
    throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'INVALID_USER');
  }
  if (user.get('emailVerified')) {
    throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'EMAIL_VERIFIED');
  }
  await Parse.User.requestEmailVerification(email);
  return 'OK';
});
