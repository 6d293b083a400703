/*
 * Static configuration flags and strings; isAwoX always returns true, and the other fields start
 * as false or null.
 */
package com.melmelio.core;

public class ConfigHelper {

	public static boolean isAwoX() {
		return true;
	}

	public static boolean DEMO_MODE;

	//// FLAVOR
	public static String FLAVOR;
	public static String AUTORITY;
	public static String ACCOUNT_TYPE;
}
