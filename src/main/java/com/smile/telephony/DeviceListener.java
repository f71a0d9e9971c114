/*
 * Adds incoming-call and line-identity callbacks to the GatekeeperClientListener and
 * MessageListener contracts it extends.
 */
package com.smile.telephony;

import smile.util.MessageListener;

public interface DeviceListener extends GatekeeperClientListener, MessageListener
{
	public void incomingCallPresent();

	public void incomingCallLost(CallInfo info);

	public void incomingCallRemoteAnswer();

	public void lineIdentityChanged(String line, String identity);

}
