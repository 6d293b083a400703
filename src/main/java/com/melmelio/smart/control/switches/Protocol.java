/*
 * Holds integer command codes and two byte flag values as shared static constants for the switch
 * code.
 */
package com.melmelio.smart.control.switches;

public class Protocol {
	public static final int VALUE_END_PAIRING = 1;
	public static final int VALUE_REBOOT = 2;
	public static final int VALUE_REBOOT_BOOTLOADER = 3;
	public static final int VALUE_FACTORY_RESET = 4;

	public static final byte VALUE_DISABLED = 1;
	public static final byte VALUE_DEFAULT = 0;
}
