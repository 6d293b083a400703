/*
 * Adds this app's extras keys, activity request codes, rating thresholds and alpha values on top
 * of the shared core constants. Two request codes share the value 1, so an activity that starts
 * both cannot tell their results apart by code.
 */
package com.melmelio.smart.control;

public class Constants extends com.melmelio.core.Constants {

    /**
     * The preference file name is the activity's fully qualified class name, so renaming or moving
     * SmartControlActivity changes the file and loses stored values.
     */
    public static final String PREF_NAME_SMARTCONTROL = SmartControlActivity.class.getName();

    // Extras
    public static final String EXTRA_FRAGMENT = "fragment";
    public static final String EXTRA_ITEM = "item";

    // Activity return codes
    public static final int REQUEST_CODE_ACCOUNT_ACTIVITY = 1;
    public static final int REQUEST_CODE_ADD_RCU = 2;

	// Extras
	public static final String EXTRA_HIDE_DISCO_MODE = "hide_disco_mode";
    public static final String EXTRA_MESH_ADDRESS = "mesh_address";

	// Activity return codes
	public static final int REQUEST_CODE_DEVICE_WIZARD = 1;
	public static final int REQUEST_CODE_OVERVIEW = 3;
    public static final int REQUEST_CODE_UPDATE = 4;
    public static final int REQUEST_CODE_WIZARD = 5;

    // Rating dialog
    public static final int DAY_COUNT_BEFORE_RATE_APP_REMINDER = 30;
    /**
     * Counts used by the rating prompt: number of successful actions and number of app launches,
     * each 3, with a 30-day reminder delay.
     */
    public static final int SUCCESSFUL_ACTION_COUNT_BEFORE_RATING_APP = 3;
    public static final int APP_LAUNCH_COUNT_TO_RATE_APP = 3;

    // Greyed out items
	public static final float ITEM_VIEW_ALPHA_NORMAL = 1.0f;
	/**
	 * 0.3 is the view alpha for disabled items, against 1.0 for normal ones.
	 */
	public static final float ITEM_VIEW_ALPHA_GREYED_OUT = 0.3f;

}
