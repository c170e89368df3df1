/*
 * Defines connection error codes counted up from a private base of 3000, so the values run from
 * 3001 for a network error to 3005.
 */
package com.quavovik.minipay.lib.communication.utility;

public class ConnectionErrorCode
{
	private static final int CONN_ERR_BASE = 3000;
	public static final int CONN_RESPONSE_NET_ERR = CONN_ERR_BASE + 1;
	public static final int CONN_RESPONSE_TIMEOUT_ERR = CONN_ERR_BASE + 2;
	public static final int CONN_RESPONSE_BLE_ERR = CONN_ERR_BASE + 3;
	public static final int CONN_RESPONSE_BLE_BUSY_ERR = CONN_ERR_BASE + 4;
	public static final int CONN_RESPONSE_BLE_SIGNATURE_ERR = CONN_ERR_BASE + 5;
}
