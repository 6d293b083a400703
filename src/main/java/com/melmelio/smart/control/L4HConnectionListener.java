/*
 * Receives cloud connect success or an error message from L4HConnectionChecker.
 */
package com.melmelio.smart.control;

public interface L4HConnectionListener {
	public void onConnectedToL4H();
	public void onL4HConnectionError(String errorMessage);
}
