package com.melmelio.smart.control.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;

import com.melmelio.core.db.HomeContract;
import com.melmelio.smart.control.AppRun;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Reads and writes the local Parse server (stubs/parse-server) over REST with the master key,
 * to set up and check what the app did there.
 */
public class ParseRest {

    /** Sends a request; returns the answer's JSON (an error answer too). */
    public static JSONObject call(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "smartcontrol");
        c.setRequestProperty("X-Parse-Master-Key", "smartcontrol-master");
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
    }

    /** The objects of a class matching a where clause. */
    public static JSONArray find(String className, JSONObject where) throws Exception {
        String path = className.equals("_User") ? "users" : className.equals("_Session") ? "sessions"
                : className.equals("_Installation") ? "installations" : "classes/" + className;
        return call("GET", path + "?where=" + URLEncoder.encode(where.toString(), "UTF-8"), null).getJSONArray("results");
    }

    /** A pointer to a user, for where clauses and fields. */
    public static JSONObject user(String objectId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", objectId);
    }

    /** A verified user, signed in as the login screen leaves it: Parse session, Android account, sync on. */
    public static ParseUser signIn(String email, JSONObject fields) throws Exception {
        AppRun.signUpVerified(email, "password1");
        if (fields != null) {
            call("PUT", "users/" + find("_User", new JSONObject().put("email", email)).getJSONObject(0).getString("objectId"), fields);
        }
        ParseUser user = ParseUser.logIn(email, "password1");
        Account account = new Account(email, "com.melmelio");
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(account, "password1", null);
        ContentResolver.setSyncAutomatically(account, HomeContract.AUTHORITY, true);
        return user;
    }
}
