/*
 * Receives one int event code per call, with no other data.
 */
package com.smile.telephony;

public interface PortEventListener {
	public void processEvent(int event);
}
