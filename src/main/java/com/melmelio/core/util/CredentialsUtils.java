/*
 * Reads, creates and overwrites the mesh name, password and long-term key kept under mesh_name,
 * mesh_password and long_term_key in the Mesh.PREFS_NAME preferences, and returns them as maps
 * keyed by the KEY_MESH constants. getCredentials only reads, while getCredentialsWithInit falls
 * back to initCredentials, which builds new values from the current ParseUser and stores them.
 * initDemoCredentials and overrideCredentials write fixed or supplied values.
 * AccountUtils.clearSharedPreferences clears this same file.
 */
package com.melmelio.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.melmelio.core.model.Mesh;
import com.parse.ParseUser;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class CredentialsUtils {

    public static final String KEY_MESH_NAME = "MESH_NAME";
    public static final String KEY_MESH_PASSWORD = "MESH_PASSWORD";
    public static final String KEY_MESH_LTK = "MESH_LTK";

    public static final String TAG = "CredentialsUtils";

    /**
     * The map always holds all three keys; a value is null when that preference is unset, and
     * nothing is generated here.
     */
    public static Map<String,String> getCredentials(Context context) {
        SharedPreferences mPreferences = context.getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE);
        String savedMeshName = mPreferences.getString("mesh_name", null);
        String savedMeshPassword = mPreferences.getString("mesh_password", null);
        String savedLctLongTermKey = mPreferences.getString("long_term_key", null);
        Map<String,String> credentials = new HashMap<>();
        credentials.put(KEY_MESH_NAME,savedMeshName);
        credentials.put(KEY_MESH_PASSWORD,savedMeshPassword);
        credentials.put(KEY_MESH_LTK, savedLctLongTermKey);
        return credentials;
    }

    /**
     * Example: with a saved name and password but no key, the else branch runs; with a signed-in
     * user all three values are generated again, replacing the saved name and password, and with
     * no user the map holds three null values.
     */
    public static Map<String,String> getCredentialsWithInit(Context context) {
        Map<String,String> credentials;
        SharedPreferences mPreferences = context.getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE);
        String savedMeshName = mPreferences.getString("mesh_name", null);
        String savedMeshPassword = mPreferences.getString("mesh_password", null);
        String savedLctLongTermKey = mPreferences.getString("long_term_key", null);

        credentials = new HashMap<>();
        credentials.put(KEY_MESH_NAME,null);
        credentials.put(KEY_MESH_PASSWORD,null);
        credentials.put(KEY_MESH_LTK,null);

        if ((savedMeshName != null) && savedMeshPassword != null && savedLctLongTermKey != null) {
            credentials = new HashMap<>();
            credentials.put(KEY_MESH_NAME, savedMeshName);
            credentials.put(KEY_MESH_PASSWORD, savedMeshPassword);
            credentials.put(KEY_MESH_LTK, savedLctLongTermKey);
        } else {
            ParseUser user = ParseUser.getCurrentUser();
            if (user != null) {
                credentials = initCredentials(context, user);
            }
        }
        return credentials;
    }

    /**
     * The name is the first 8 characters of the user's object id, and substring throws if the id
     * is shorter. The password and key each come from 16 fresh random bytes, hashed, keeping the
     * first 8 characters.
     */
    public static Map<String,String> initCredentials(Context context, ParseUser user) {
        SharedPreferences mPreferences = context.getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE);
        String uid = user.getObjectId();
        String meshName = uid.substring(0, 8); // MeshName is the first 8 char of user id
        SecureRandom random = new SecureRandom();
        byte[] passwordBase = new byte[16];
        random.nextBytes(passwordBase);
        byte[] ltkBase = new byte[16];
        random.nextBytes(ltkBase);
        // Password and long term key are the first 8 chars of a hash of random bytes
        String meshPassword = StringUtils.getHash(new String(passwordBase)).substring(0, 8);
        String meshLongTermKey = StringUtils.getHash(new String(ltkBase)).substring(0, 8);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later getCredentials in the same process sees these values.
        mPreferences.edit()
                .putString("mesh_name", meshName)
                .putString("mesh_password", meshPassword)
                .putString("long_term_key", meshLongTermKey)
                .apply();
        Map<String,String> credentials = new HashMap<>();
        credentials.put(KEY_MESH_NAME,meshName);
        credentials.put(KEY_MESH_PASSWORD,meshPassword);
        credentials.put(KEY_MESH_LTK, meshLongTermKey);
        return credentials;
    }

    /**
     * Writes all three values, so a later getCredentialsWithInit returns them instead of
     * generating new ones.
     */
    public static void initDemoCredentials(Context context) {
        SharedPreferences mPreferences = context.getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE);
        mPreferences.edit().putString("mesh_name", "DemoMesh")
                .putString("mesh_password", "1234")
                .putString("long_term_key", "a1b2c3d4")
                .apply();
    }

    /**
     * Passing null for a value removes that key, and getCredentialsWithInit then generates new
     * credentials when a user is signed in.
     */
    public static void overrideCredentials(Context context,String pMeshName, String pMeshPassword, String pMeshLTK) {
        SharedPreferences mPreferences = context.getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE);
        mPreferences.edit().putString("mesh_name", pMeshName)
                .putString("mesh_password", pMeshPassword)
                .putString("long_term_key", pMeshLTK)
                .apply();
    }
}
