/*
 * SIP device whose endpoints are video endpoints, so the ports it creates are SipVideoPorts.
 */
package com.smile.telephony.sip;

import com.smile.telephony.video.SipVideoEndpoint;

/**
 * This class provides SIP functionality with Video enabled.
 */
public class SipVideoDevice extends SipDevice {

	protected SipEndpoint createEndpoint(String transport) {
		return new SipVideoEndpoint(transport);
	}

	public String getDeviceName() {
		return "SIP Video Device";
	}
}
