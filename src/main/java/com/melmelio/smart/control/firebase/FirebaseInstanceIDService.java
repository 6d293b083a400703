/*
 * Pushes each refreshed Firebase messaging token onto the current Parse installation and saves it.
 * onTokenRefresh fetches the token and hands it to registerToken. registerToken calls the
 * installation's declared setDeviceToken method through reflection, links the current Parse user
 * and saves in the background.
 */
package com.melmelio.smart.control.firebase;

import com.melmelio.smart.control.common.Log;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {
    /**
     * Holds the reflected setter from the most recent registerToken call.
     */
    public Method method;

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        // Sending push token to parse server
        registerToken(token);
    }

    private void registerToken(String refreshToken) {
        ParseObject parseObject = ParseInstallation.getCurrentInstallation();
        if (parseObject != null) {
            try {
                // getDeclaredMethod searches only the methods declared by the installation's
                // runtime class, and setAccessible lets a non-public setter be invoked.
                method = parseObject
                        .getClass()
                        .getDeclaredMethod("setDeviceToken",
                                new Class[]{String.class});
                method.setAccessible(true);
                try {
                    method.invoke(parseObject,
                            new Object[]{refreshToken});
                } catch (IllegalAccessException e1) {
                    e1.printStackTrace();
                } catch (InvocationTargetException e1) {
                    e1.printStackTrace();
                }
            } catch (SecurityException e) {
                Log.e(FirebaseInstanceIDService.class.getName(),
                        "parseInstallation() " + e.toString());
            } catch (NoSuchMethodException e) {
                Log.e(FirebaseInstanceIDService.class.getName(),
                        "parseInstallation() " + e.toString());
            }
            // Reflection failures are only logged, so the user link and the save below still run
            // even when the token was not set.
            ParseUser parseUser = ParseUser.getCurrentUser();
            if (parseUser != null) {
                parseObject.put("user", parseUser);
            }
            parseObject.saveInBackground();
        }
    }
}
