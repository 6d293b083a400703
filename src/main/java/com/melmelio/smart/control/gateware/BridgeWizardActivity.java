/*
 * Runs a paged wizard for adding a bridge device that arrives as a Parcelable extra. onCreate
 * builds a pager with a PressBridgeFragment page. Unless EXTRA_PRESS_LINK is present, it also adds
 * a SuccessBridgeAddedFragment page and the ContentValues row describing the device.
 * setupIndicator relabels and enables the Previous and Next buttons for the current page. onClick
 * moves through the pages and inserts the row into "devices" when leaving the first page of a
 * two-page wizard.
 */
package com.melmelio.smart.control.gateware;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SimpleDeviceListener;
import com.melmelio.smart.control.ToolbarActivity;
import com.melmelio.smart.control.gateware.bridgewizard.PressBridgeFragment;
import com.melmelio.smart.control.gateware.bridgewizard.SuccessBridgeAddedFragment;
import com.melmelio.smart.control.util.DeviceUtils;
import com.melmelio.smart.control.widget.CustomViewPager;
import com.melmelio.smart.control.widget.PagerCircleStrip;

import java.util.ArrayList;

public class BridgeWizardActivity extends ToolbarActivity implements
        View.OnClickListener, ViewPager.OnPageChangeListener {

    public static int LAYOUT_ID = R.layout.activity_device_wizard;
    /**
     * An empty array, returned as is by onRegisterScanner.
     */
    public static final String[] SCANNERS = {};

    public static final String EXTRA_DEVICE = "device";

    /**
     * Its presence alone, not its value, decides whether the wizard has one page or two.
     */
    public static final String EXTRA_PRESS_LINK = "press_link";

    public DeviceController mController;

    public PagerCircleStrip mIndicator;
    public CustomViewPager mPager;
    public Adapter mAdapter;

    public Button mPrevious;
    public Button mNext;

    public Device mDevice;
    /**
     * Built only in the two-page case. The one-page case never reaches the insert, so it stays
     * null there.
     */
    public ContentValues mValues;

    /**
     * Both connection changes just refresh the buttons; reads and writes are ignored.
     */
    public final SimpleDeviceListener mListener = new SimpleDeviceListener() {

        @Override
        public void onConnected(DeviceController controller) {
            setupIndicator();
        }

        @Override
        public void onDisconnected(DeviceController controller, int... errors) {
            setupIndicator();
        }

        @Override
        public void onRead(DeviceController controller, String path, Object... values) {
            // Nothing to do
        }

        @Override
        public void onWrite(DeviceController controller, String path, Object... values) {
            // Nothing to do
        }
    };

    /**
     * The shown way to turn Next back on after setupIndicator disables it on the first page.
     */
    public void makeNextBtnEnable(boolean enabled) {
        mNext.setEnabled(enabled);
    }

    public void makeCancelBtnEnable(boolean enabled) {
        mPrevious.setEnabled(enabled);
    }

    @Override
    public void onBackPressed() {
        // On the success page Back does nothing, so that key cannot leave it. On other pages the
        // activity finishes, the controller is disconnected, and mListener is removed from it.
        Fragment fragment = mAdapter.getItem(mPager.getCurrentItem());
        if (!(fragment instanceof SuccessBridgeAddedFragment)) {
            super.onBackPressed();
            if (mController.isConnected()) {
                mController.disconnect();
            }
            mController.unregisterDeviceListener(mListener);
        }
    }

    @Override
    public String[] onRegisterScanner() {
        return SCANNERS;
    }

    @Override
    public void setContentView() {
        setContentView(LAYOUT_ID);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        Intent intent = getIntent();
        // EXTRA_DEVICE is required: mDevice is dereferenced below for the cover image and, in the
        // two-page case, for the row.
        mDevice = intent.getParcelableExtra(EXTRA_DEVICE);
        mController = DeviceManager.getInstance().getController(mDevice, false);

        ImageView cover = (ImageView) findViewById(R.id.wizard_cover);
        mPager = (CustomViewPager) findViewById(R.id.pager);
        // Swiping is turned off so the buttons drive page changes through setCurrentItem.
        mPager.setSwipeEnabled(false);
        mIndicator = (PagerCircleStrip) findViewById(R.id.indicator);
        mPrevious = (Button) findViewById(R.id.previous);
        mNext = (Button) findViewById(R.id.next);

        mAdapter = new Adapter(getSupportFragmentManager());
        mAdapter.add(new PressBridgeFragment());
        if (!intent.hasExtra(EXTRA_PRESS_LINK)) {
            mAdapter.add(new SuccessBridgeAddedFragment());

            // displayName starts out equal to friendlyName, and syncable is stored as true.
            mValues = new ContentValues();
            mValues.put("uuid", mDevice.uuid);
            mValues.put("friendlyName", DeviceUtils.getFriendlyName(mDevice));
            mValues.put("modelName", mDevice.modelName);
            mValues.put("displayName", DeviceUtils.getFriendlyName(mDevice));
            mValues.put("syncable", true);
        }

        cover.setImageResource(DeviceUtils.getCover(mDevice));
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(this);
        mIndicator.setupWithViewPager(mPager);

        mPrevious.setOnClickListener(this);
        mNext.setOnClickListener(this);

        setupIndicator();

        // This default makes leaving by Back or Cancel report cancellation; only the Finish paths
        // switch the result to RESULT_OK.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mPager.removeOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int i, float positionOffset, int positionOffsetPixels) {
        // Nothing to do
    }

    @Override
    public void onPageScrollStateChanged(int i) {
        // Nothing to do
    }

    @Override
    public void onPageSelected(int i) {
        setupIndicator();
    }

    /**
     * Example for two pages: page 0 shows Cancel and a disabled Next, and page 1 hides Previous
     * and shows an enabled Finish. A one-page wizard shows Cancel and Finish, with Finish disabled
     * until makeNextBtnEnable(true).
     */
    private void setupIndicator() {
        if (mPager.getCurrentItem() == 0) {
            mPrevious.setText(R.string.cancel);
            if (mAdapter.getCount() == 1) {
                mNext.setText(R.string.finish);
            } else {
                mNext.setText(R.string.next);
            }
            mNext.setEnabled(false);
        } else {
            mPrevious.setVisibility(View.GONE);
            mNext.setText(R.string.finish);
            mNext.setEnabled(true);
        }
        mIndicator.invalidate();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if (v == mPrevious) {
            int i = mPager.getCurrentItem();
            // Previous on the first page acts as Cancel.
            if (i > 0) {
                mPager.setCurrentItem(i-1, true);
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else if (v == mNext) {
            // A one-page wizard finishes without writing anything to the database.
            if (mAdapter.getCount() == 1) {
                setResult(RESULT_OK);
                finish();
            } else {
                int i = mPager.getCurrentItem();
                Fragment fragment = mAdapter.getItem(i);
                // Leaving the press page stores the device row before moving to the success page;
                // pressing Finish there ends the wizard.
                if (!(fragment instanceof SuccessBridgeAddedFragment)) {
                    mHelper.insert("devices", mValues);
                    mPager.setCurrentItem(i + 1, true);
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
    }

    /**
     * Keeps pages in insertion order. getItem returns the stored instances rather than new ones,
     * which the instanceof checks in onBackPressed and onClick depend on.
     */
    private static class Adapter extends FragmentPagerAdapter {

        public final ArrayList<Fragment> mFragments = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        public void add(Fragment fragment) {
            mFragments.add(fragment);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public Fragment getItem(int i) {
            return mFragments.get(i);
        }

    }

    public ContentValues getValues() {
        return mValues;
    }

    public DeviceController getController() {
        return mController;
    }

    public Device getDevice() {
        return mDevice;
    }

}
