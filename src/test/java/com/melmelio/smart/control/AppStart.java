package com.melmelio.smart.control;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.melmelio.smart.control.beacon.AwoxBeaconManagerTest;

import java.io.FileOutputStream;

/**
 * The start command (README; not part of the test run): launches the manifest's launcher activity
 * with the real Application, follows the screens it starts, prints what the screen reached shows
 * and saves it to target/start.png. With SMART_CONTROL_EMAIL and SMART_CONTROL_PASSWORD set it
 * signs in on the login screen and shows the screen reached then. The phone has Bluetooth LE
 * (BlePhone), Bluetooth on and the Bluetooth and location permissions granted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = AwoxBeaconManagerTest.BlePhone.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.setProperty("internet.check_url", System.getProperty("internet.check_url", "http://127.0.0.1:1337/parse/health"));
        AppRun.freshBluetooth(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        screen = AppRun.reach(screen, LoginActivity.class, 10000);
        String email = System.getenv("SMART_CONTROL_EMAIL");
        if (email != null && screen instanceof LoginActivity) {
            ((LoginActivity) screen).mEmailAddress.getEditText().setText(email);
            ((LoginActivity) screen).mPassword.getEditText().setText(System.getenv("SMART_CONTROL_PASSWORD"));
            screen.findViewById(R.id.log_in).performClick();
            screen = AppRun.reach(screen, SmartControlActivity.class, 30000);
        }
        AppRun.waitFor(() -> false, 1000);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : AppRun.texts(screen)) {
            System.out.println("  " + text);
        }
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png (" + root.getWidth() + "x" + root.getHeight() + ")");
    }
}
