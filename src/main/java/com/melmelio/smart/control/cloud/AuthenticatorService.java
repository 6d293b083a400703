package com.melmelio.smart.control.cloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the account authenticator for the platform AccountManager (xml/authenticator).
 */
public class AuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new Authenticator(this).getIBinder();
    }
}
