/*
 * Maps provisioning error codes 0 to 14 to localized labels read from string resources. The map is
 * built once, in a lazily created shared instance returned by getInstance.
 */
package com.melmelio.core.impl;

import android.content.Context;

import com.melmelio.core.R;

import java.util.HashMap;

/**
 * Holds constants used by controllers.
 */
public class ControllerConstants {

    // --- Provisioning error codes ---
    public static final int PROVISIONING_ERROR_CODE_INTERRUPTED = 0;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    public static volatile ControllerConstants instance;
    public HashMap<Integer, String> errorCodeToLabelMap;

    public ControllerConstants(Context application) {
        errorCodeToLabelMap = new HashMap<>();

        errorCodeToLabelMap.put(PROVISIONING_ERROR_CODE_INTERRUPTED, application.getString(R.string.prov_error_cancel));
        errorCodeToLabelMap.put(1, application.getString(R.string.prov_error_unspecified));
        errorCodeToLabelMap.put(2, application.getString(R.string.prov_error_connection_lost));
        errorCodeToLabelMap.put(3, application.getString(R.string.prov_error_secure_negociation));
        errorCodeToLabelMap.put(4, application.getString(R.string.prov_error_already_prov));
        errorCodeToLabelMap.put(5, application.getString(R.string.prov_error_not_prov));
        errorCodeToLabelMap.put(6, application.getString(R.string.prov_error_wrong_user));
        errorCodeToLabelMap.put(7, application.getString(R.string.prov_error_extended));
        errorCodeToLabelMap.put(8, application.getString(R.string.prov_error_wifi_not_found));
        errorCodeToLabelMap.put(9, application.getString(R.string.prov_error_wifi_not_responding));
        errorCodeToLabelMap.put(10, application.getString(R.string.prov_error_wifi_auth));
        errorCodeToLabelMap.put(11, application.getString(R.string.prov_error_wifi_not_compat));
        errorCodeToLabelMap.put(12, application.getString(R.string.prov_error_no_ip));
        errorCodeToLabelMap.put(13, application.getString(R.string.prov_error_cloud_certificat));
        errorCodeToLabelMap.put(14, application.getString(R.string.prov_error_cloud_connect));
    }

    public static ControllerConstants getInstance(Context application) {
        if (instance == null) {
            synchronized (ControllerConstants.class) {
                // The second check stops two threads that both saw null from each building an
                // instance. The application context is stored so that a passed Activity is not
                // retained, and Context arguments on later calls are ignored.
                if (instance == null)
                    instance = new ControllerConstants(application.getApplicationContext());
            }
        }
        return instance;
    }

    public String getProvisioningErrorMessage(int errorCode) {
        // Reads the shared instance's map; codes without a label, such as 15 or -1, return null.
        return instance.errorCodeToLabelMap.get(errorCode);
    }
}
