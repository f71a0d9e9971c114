/*
 * Video device whose endpoints use WSS, TLS and UDP, created and tried in that order.
 */
package com.smile.telephony.sip;

/**
 * This class provides SIP functionality with Video enabled.
 */
public class SipDeviceEx extends SipVideoDevice {

	private static String[] TRANSPORT = {"WSS", "TLS", "UDP"};
	
	protected String[] getTransport() {
		return TRANSPORT;
	}

}
