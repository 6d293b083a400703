package com.melmelio.gateware.resource.connection;

/**
 * @ingroup GWConnection
 * @brief The configured connection state of the device.
 */
public enum ConnectionState
{
	/**
	 * Device is configured but currently not connected to its connectivity gateway.
	 *
	 * @sa IConnectionResource#connect(GWListener)
	 * @sa IConnectionResource#disconnect(GWListener)
	 * @sa IConnectionResource#getState()
	 */
	NotConnected,
	/**
	 * Device is currently trying to reach its configured connectivity gateway.
	 *
	 * @sa IConnectionResource#connect(GWListener)
	 * @sa IConnectionResource#disconnect(GWListener)
	 * @sa IConnectionResource#getState()
	 */
	Connecting,
	/**
	 * Device is connected to its configured connectivity gateway.
	 *
	 * @sa IConnectionResource#connect(GWListener)
	 * @sa IConnectionResource#disconnect(GWListener)
	 * @sa IConnectionResource#getState()
	 */
	Connected,
	/**
	 * Device is registering itself with a connectivity gateway.
	 *
	 * @sa IConnectionResource#connect(GWListener)
	 * @sa IConnectionResource#disconnect(GWListener)
	 * @sa IConnectionResource#getState()
	 */
	PressLink,
	/**
	 * Current state cannot be described.
	 *
	 * @sa IConnectionResource#connect(GWListener)
	 * @sa IConnectionResource#disconnect(GWListener)
	 * @sa IConnectionResource#getState()
	 */
	Unknown
}
