package com.melmelio.smart.control;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Looper;
import android.view.View;
import android.support.design.widget.TextInputLayout;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.bluetooth.le.BluetoothLeScannerCompat;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.bluetooth.BluetoothGattManager;
import com.melmelio.core.db.HomeContract;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.smart.control.cloud.SyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the app under Robolectric as the platform would: starts the activities the app asks for,
 * idles the main looper while Parse works on its own threads, and runs the sync adapter (hosted
 * by SyncService) when the app has requested a sync, since Robolectric has no sync framework.
 */
public class AppRun {

    public static int syncsRun = 0;

    /** Parse keeps its state in statics: the next test's application initialises it again. */
    public static void resetParse() throws Exception {
        java.lang.reflect.Method plugins = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
        java.lang.reflect.Method instance = Class.forName("com.parse.ParseCorePlugins").getMethod("getInstance");
        java.lang.reflect.Method core = instance.getDeclaringClass().getDeclaredMethod("reset");
        for (java.lang.reflect.Method method : new java.lang.reflect.Method[]{plugins, instance, core}) {
            method.setAccessible(true);
        }
        plugins.invoke(null);
        core.invoke(instance.invoke(null));
    }

    /** Waits (at most ms) until the condition holds, playing the platform's part meanwhile. */
    public static boolean waitFor(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            runRequestedSync();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        return false;
    }

    /** Bluetooth granted and on, and the app's Bluetooth and device singletons made anew (Robolectric keeps statics). */
    public static void freshBluetooth(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        BluetoothManagerCompat.mBluetoothAdapter = null;
        BluetoothLeScannerCompat.sInstance = null;
        BluetoothGattManager.sInstance = null;
        DeviceScanner.sInstance = null;
        DeviceManager.sInstance = null;
        shadowOf(BluetoothManagerCompat.getAdapter(app)).setEnabled(true);
    }

    /** The gateway started as the app starts it (DeviceScanner, GatewareScanner, GatewareManager) on fresh scanner and device singletons. */
    public static void startGateware() {
        SingletonApplication.INSTANCE.init(RuntimeEnvironment.getApplication());
        DeviceDescriptor.initDescriptorMap();
        DeviceScanner.sInstance = null;
        DeviceManager.sInstance = null;
        DeviceScanner.getInstance().startGatewareScan();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs up on the local Parse server and opens the verification link of the mail it sends. */
    public static void signUpVerified(String email, String password) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/users").openConnection();
        post.setRequestMethod("POST");
        post.setRequestProperty("X-Parse-Application-Id", "smartcontrol");
        post.setRequestProperty("X-Parse-Client-Key", "smartcontrol-client");
        post.setRequestProperty("Content-Type", "application/json");
        post.setDoOutput(true);
        post.getOutputStream().write(new JSONObject().put("username", email).put("email", email)
                .put("password", password).put("firstName", "Ann").put("lastName", "Lee").toString().getBytes("UTF-8"));
        if (post.getResponseCode() != 201) {
            throw new IllegalStateException("sign-up: HTTP " + post.getResponseCode());
        }
        for (int i = 0; i < 100; i++) {
            for (String line : Files.readAllLines(Paths.get("target/parse-server/mails.jsonl"))) {
                JSONObject mail = new JSONObject(line);
                if (email.equals(mail.optString("to")) && "verifyEmail".equals(mail.optString("kind"))) {
                    ((HttpURLConnection) new URL(mail.getString("link")).openConnection()).getResponseCode();
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("no verification mail for " + email);
    }

    /** Starts the activity the app asked for last, if any; else returns current. */
    public static Activity follow(Activity current) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent last = null;
        while (next != null) {
            last = next;
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (last == null) {
            return current;
        }
        try {
            Class<? extends Activity> cls = Class.forName(last.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, last).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Follows started activities until the screen is of this class (or ms pass). */
    public static Activity reach(Activity start, final Class<?> screen, long ms) throws Exception {
        final Activity[] current = {start};
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                current[0] = follow(current[0]);
                return screen.isInstance(current[0]);
            }
        }, ms);
        return current[0];
    }

    static void runRequestedSync() {
        for (final Account account : AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("com.melmelio")) {
            final ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, HomeContract.AUTHORITY);
            if (status != null && status.syncRequests > syncsRun) {
                syncsRun = status.syncRequests;
                Robolectric.setupService(SyncService.class);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SyncService.sSyncAdapter.onPerformSync(account, status.syncExtras, HomeContract.AUTHORITY, null, new SyncResult());
                    }
                }).start();
            }
        }
    }

    /** The texts the screen shows: visible texts, and [hint] for an empty field. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextInputLayout && ((TextInputLayout) view).getEditText().length() == 0) {
            out.add("[" + ((TextInputLayout) view).getHint() + "]");
        } else if (view instanceof TextView && !(view instanceof EditText)) {
            if (((TextView) view).getText().length() > 0) {
                out.add(((TextView) view).getText().toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
