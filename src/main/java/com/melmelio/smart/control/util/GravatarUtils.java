/*
 * Builds a Gravatar URL whose path is the 32-digit MD5 hex of a trimmed, lower-cased email, with
 * size and fallback parameters.
 */
package com.melmelio.smart.control.util;

import android.net.Uri;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class GravatarUtils {

    public static final String URL = "http://www.gravatar.com/avatar/";

    public static String getHash(String value) {
        // Trimming and lower-casing with a fixed locale make differently typed forms of one
        // address hash alike; a null value throws.
        String s = value.trim().toLowerCase(Locale.US);

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset.
            md5.update(s.getBytes());

            String digest = new BigInteger(1, md5.digest()).toString(16);
            // Left-pads with zeros to 32 characters, because BigInteger.toString drops leading
            // zeros.
            while (digest.length() < 32) {
                digest = "0" + digest;
            }

            return digest;
        } catch (NoSuchAlgorithmException e) {
            // Fall back to the normalized value
        }

        return s;
    }

    public static String getProfilePhoto(String email, int size) {
        Uri.Builder builder = Uri.parse(URL).buildUpon();
        builder.appendPath(getHash(email));
        builder.appendQueryParameter("s", String.valueOf(size));
        // d=404 makes the service answer with an error instead of a placeholder when no image
        // exists.
        builder.appendQueryParameter("d", "404");

        return builder.build().toString();
    }
}
