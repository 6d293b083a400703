/*
 * Sets up shared configuration and libraries in a fixed order when the process starts, before any
 * activity runs. It then creates the objects other classes fetch from the application: the
 * NewsHandler read by NewsReaderActivity and a Google API client for the credentials API, next to
 * a slot for a Smart Lock credential. A counter in the lifecycle callback turns activity starts
 * and stops into the foreground flag kept by LifecycleHandler, and the beacon bootstrap made here
 * can be switched off later.
 */
package com.melmelio.smart.control;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.api.GoogleApiClient;
import com.melmelio.core.ConfigHelper;
import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.application.LifecycleHandler;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.smart.control.beacon.AwoxBeaconManager;
import com.parse.Parse;
import com.tenmiles.helpstack.HSHelpStack;
import com.tenmiles.helpstack.gears.HSHappyfoxGear;

import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.RegionBootstrap;

/**
 * The application: sets up what the rest of the code expects at start (application context,
 * configuration, device descriptors, activity lifecycle tracking, pending mesh operations, Parse
 * from the parse_* settings, the help desk gear and the beacon region bootstrap) and keeps the
 * news, the Smart Lock client and credential.
 */
public class SmartControlApplication extends Application {

    /**
     * Assigned in onCreate, so it gives code without a Context access to the application; it is
     * null until the application has started.
     */
    public static Context context;

    public NewsHandler mNewsHandler;
    public GoogleApiClient mGoogleCredentialsApiClient;
    public Credential mSmartLockCredential;
    public RegionBootstrap mRegionBootstrap;

    @Override
    public void onCreate() {
        super.onCreate();
        SingletonApplication.INSTANCE.init(this);
        context = this;

        // HomeContract.AUTHORITY copies ConfigHelper.AUTORITY when it is first loaded.
        ConfigHelper.AUTORITY = BuildConfig.AUTHORITY;
        // Copied from the build, so each build variant configures ConfigHelper without code
        // changes.
        ConfigHelper.ACCOUNT_TYPE = BuildConfig.ACCOUNT_TYPE;
        ConfigHelper.FLAVOR = BuildConfig.FLAVOR;
        ConfigHelper.DEMO_MODE = BuildConfig.DEMO_MODE;

        DeviceDescriptor.initDescriptorMap();

        // The app is in the foreground while one of its activities is started.
        registerActivityLifecycleCallbacks(new LifecycleHandler() {
            // Counts started minus stopped activities. A count rather than a flag keeps the app in
            // the foreground across screen changes, because the platform starts the next activity
            // before it stops the previous one.
            public int mStarted;

            @Override
            public void onActivityStarted(Activity activity) {
                super.onActivityStarted(activity);
                mStarted++;
                setIsAppInForeground(true);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                super.onActivityStopped(activity);
                mStarted--;
                // Example: A starts (1), B starts (2), A stops (1) and the flag stays true; only
                // when B stops too does the count reach 0 and the flag turn false.
                setIsAppInForeground(mStarted > 0);
            }
        });

        DelayedMeshOperationManager.setOperations(this);

        // The Parse app id, client key and server address come from string resources rather than
        // code.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());

        HSHelpStack.getInstance(this).setGear(new HSHappyfoxGear());

        // A region whose identifiers are all null matches any beacon; it is named after the
        // package.
        mRegionBootstrap = new RegionBootstrap(new AwoxBeaconManager(this),
                new Region(getPackageName(), null, null, null));

        // The news file is parsed here once per process and then shared through getNewsHandler.
        mNewsHandler = new NewsHandler(this);
        // The client is only built here, not connected; code that uses the credentials API must
        // connect it first.
        mGoogleCredentialsApiClient = new GoogleApiClient.Builder(this).addApi(Auth.CREDENTIALS_API).build();
    }

    /**
     * Reads the static visibility kept in LifecycleHandler, not the counter above.
     */
    public boolean isAppInForeground() {
        return LifecycleHandler.isApplicationVisible();
    }

    public NewsHandler getNewsHandler() {
        return mNewsHandler;
    }

    public GoogleApiClient getGoogleCredentialsApiClient() {
        return mGoogleCredentialsApiClient;
    }

    public void setSmartLockCredential(Credential credential) {
        mSmartLockCredential = credential;
    }

    public Credential getSmartLockCredential() {
        return mSmartLockCredential;
    }

    /**
     * Stops the beacon monitoring set up in onCreate; nothing in this class turns it back on.
     */
    public void disableRegionBootstrap() {
        mRegionBootstrap.disable();
    }
}
