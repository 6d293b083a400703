package com.melmelio.core.util;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class StringUtils {

    private static final int BASE64_FLAG = Base64.NO_WRAP;

    public static String decode(String str) {

        int i, j = 0;
        byte[] data = Base64.decode(str, BASE64_FLAG);

        byte[] result = new byte[data.length];
        byte[] key = null;
        // key used for xor-ing the data
        try {
            key = "".getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // if data is bigger then key, repeat the key over and over again
        if (data.length > key.length) {
            byte[] tempKey = new byte[data.length];
            int keyIndex = 0;

            for (i = 0; i < data.length; i++) {
                tempKey[i] = key[keyIndex++];
                if (keyIndex == key.length) {
                    keyIndex = 0;
                }
            }
            key = tempKey;
        }

        // xor the data
        for (j = 0; j < data.length; j++) {
            result[j] = (byte) ((data[j] ^ key[j]));
        }

        // rebuild the string
        String decodedString = "";
        try {
            decodedString = new String(result, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decodedString;

    }

    public static String encode(String planText) {
        int i, j = 0;
        byte[] data = null;
        byte[] key = null;
        try {
            data = planText.getBytes("UTF-8");
            key = "".getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // if data is bigger then key, repeat the key over and over again
        if (data.length > key.length) {
            byte[] tempKey = new byte[data.length];
            int keyIndex = 0;

            for (i = 0; i < data.length; i++) {
                tempKey[i] = key[keyIndex++];
                if (keyIndex == key.length) {
                    keyIndex = 0;
                }
            }
            key = tempKey;
        }

        // xor the data
        for (j = 0; j < data.length; j++) {
            data[j] = (byte) (data[j] ^ key[j]);
        }

        return Base64.encodeToString(data, BASE64_FLAG);
    }

    public static String getAsPercent(int percent) {
        return percent + " %";
    }

    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * Format a duration in second to string: min and sec.
     * 
     * @param sec the duration to format, in second
     * @return the duration as a formated string
     */
    public static String getDurationAsMinSecString(int sec) {
        long millis = sec * 1000;

        return String.format("%d min %d sec", //
                TimeUnit.MILLISECONDS.toMinutes(millis), //
                TimeUnit.MILLISECONDS.toSeconds(millis) - //
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)) //
                );

    }

    public static String getResString(Context context, String res) {
        int resId = context.getResources().getIdentifier(res, "string", context.getPackageName());
        return context.getString(resId);
    }

    /**
     * Return the hash of a String.
     * 
     * @param s String to hash
     * @return The hash of the string
     * 
     */
    public static String getHash(String s) {
        String hStr = s.trim().toLowerCase(Locale.US);

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(hStr.getBytes());
            hStr = new BigInteger(1, digest.digest()).toString(16);

            while (hStr.length() % 2 > 0) {
                hStr = "0" + hStr;
            }
        } catch (NoSuchAlgorithmException e) {
            // Hash doesn't work, we return the trimmed lower-case string
        }

        return hStr;
    }

}
