/*
 * Builds one SipEndpoint per configured transport, creates a set of ports on each, and routes
 * static operations to those endpoints. getResources creates the endpoints and caches the
 * resulting ports, so the static methods find no endpoint until it has run on some instance. The
 * endpoint list is static and shared by every instance, and it keeps transport order. Fan-out
 * methods either apply an action to every endpoint or stop at the first endpoint that returns a
 * result or accepts the request.
 */
package com.smile.telephony.sip;

import com.smile.telephony.DeviceListener;
import com.smile.telephony.Resource;
import com.smile.telephony.ResourceProvider;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.stack.ServerTransaction;

import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

/**
 * This class provides SIP functionality.
 */
public class SipDevice implements ResourceProvider {

	/**
	 * Shared by all instances; each instance whose getResources runs appends its endpoints again.
	 */
	private static Vector endpoints = new Vector();
	protected Resource[] resources;
	private int channels = 1;

	public SipDevice() {}

	/**
	 * Only the length of the channel array is used, as the number of ports per endpoint.
	 */
	public void startBoard(String name, byte[] channels) {
		this.channels = channels.length;
	}

	/**
	 * Opens the given channel.
	 */
	public static boolean openChannel(String chname) {
		return true;
	}

	/**
	 * Cached after the first call; ports are ordered by transport, then channel, and named by the
	 * endpoint's default port name plus the channel index, so three transports with two channels
	 * give six resources.
	 */
	public Resource[] getResources() {
		if (resources != null) return resources;
		String ph;
		Vector ports = new Vector();
		SipEndpoint sip;
		String[] transport = getTransport();
		for (int i = 0; i < transport.length; i++) {
			sip = createEndpoint(transport[i]);
			for (int j = 0; j < channels; j++) {
				ph = sip.getDefaultPortName() + j;
				ports.add(sip.createPort(ph));
			}
			endpoints.add(sip);
		}
		resources = new Resource[ports.size()];
		ports.copyInto(resources);
		return resources;
	}

	/**
	 * Subclasses override this; the order also decides which endpoint is tried first by the
	 * first-result methods.
	 */
	protected String[] getTransport() {
		return new String[] {"UDP"};
	}

	protected SipEndpoint createEndpoint(String transport) {
		return new SipEndpoint(transport);
	}

	public String getDeviceName() {
		return "SIP Device";
	}
	
	public static String sendMessage(String dest, String orig, String text) throws Exception {
		// The length passed on is the UTF-8 byte count, not the character count.
		byte[] content = text.getBytes("UTF-8");
		return SipDevice.sendMessage(null, dest, orig, content, content.length, "text", "plain");
	}

	/**
	 * Returns the id from the first endpoint that gives a non-null one, or null when none does or
	 * no endpoint exists.
	 */
	public static String sendMessage(String callId, String dest, String orig, Object content, int contentLength, String type, String sybtype) throws Exception {
		SipEndpoint sip;
		Enumeration en = endpoints.elements();
		String messageId;
		while(en.hasMoreElements()) {
			sip = (SipEndpoint) en.nextElement();
			messageId = sip.sendMessage(callId, dest, orig, content, contentLength, type, sybtype);
			if (messageId != null) return messageId;
		}
		return null;
	}
	
	public static void sendMessageResponse(String callId, int statusCode) {
		SipEndpoint sip;
		Enumeration en = endpoints.elements();
		while(en.hasMoreElements()) {
			sip = (SipEndpoint) en.nextElement();
			// Stops at the first endpoint that claims the call id.
			if (sip.processMessageResponse(callId, statusCode)) break;
		}
	}

	public static String deliverMessage(Request request, ServerTransaction transaction) {
		SipEndpoint sip;
		Enumeration en = endpoints.elements();
		String messageId;
		while(en.hasMoreElements()) {
			sip = (SipEndpoint) en.nextElement();
			messageId = sip.deliverMessage(request, transaction);
			if (messageId != null) return messageId;
		}
		return null;
	}

	/**
	 * Sets the listener for this device.
	 */
	public static void setDeviceListener(DeviceListener listener) {
		SipEndpoint sip;
		Enumeration en = endpoints.elements();
		while(en.hasMoreElements()) {
			sip = (SipEndpoint) en.nextElement();
			sip.setDeviceListener(listener);
		}
	}

	/**
	 * The capabilities are also stored in each endpoint's property map under the key
	 * "h323.capabilities".
	 */
	public static void setCapabilities(int[] caps) throws Exception {
		SipEndpoint sip;
		Map epProperties;
		Enumeration en = endpoints.elements();
		while(en.hasMoreElements()) {
			sip = (SipEndpoint) en.nextElement();
			sip.setCapabilities(caps);
			epProperties = sip.getProperties();
			epProperties.put("h323.capabilities", caps);
		}
	}

	public static void setJitterBuffer(int minvalue, int maxvalue) {
		SipEndpoint sip;
		Enumeration en = endpoints.elements();
		while(en.hasMoreElements()) {
			sip = (SipEndpoint) en.nextElement();
			sip.setMinJitter(minvalue);
			sip.setMaxJitter(maxvalue);
		}
	}

	/**
	 * Throws when no endpoint returns a result, including when the list is empty.
	 */
	public static String doRegistration(Map props, boolean sync) throws Exception {
		SipEndpoint sip;
		Enumeration en = endpoints.elements();
		String res;
		while(en.hasMoreElements()) {
			sip = (SipEndpoint) en.nextElement();
			res = sip.doRegistration(props, sync);
			if (res != null) return res;
		}
		throw new Exception("Transport unavailable");
	}

	public static void cancelRegistration(Map props) {
		SipEndpoint sip;
		Enumeration en = endpoints.elements();
		while(en.hasMoreElements()) {
			sip = (SipEndpoint) en.nextElement();
			sip.cancelRegistration(props);
		}
	}

	public static void cancelRegistration(boolean unreg) {
		SipEndpoint sip;
		Enumeration en = endpoints.elements();
		while(en.hasMoreElements()) {
			sip = (SipEndpoint) en.nextElement();
			sip.cancelRegistration(unreg);
		}
	}

	public static String getRegisteredUsername() {
		Enumeration en = endpoints.elements();
		SipEndpoint sip;
		String res;
		while(en.hasMoreElements()) {
			sip = (SipEndpoint) en.nextElement();
			res = sip.getRegisteredUsername();
			if (res != null) return res;
		}
		return null;
	}

	public static String getRemoteSecret() {
		Enumeration en = endpoints.elements();
		SipEndpoint sip;
		String res;
		while(en.hasMoreElements()) {
			sip = (SipEndpoint) en.nextElement();
			res = sip.getRemoteSecret();
			if (res != null) return res;
		}
		return null;
	}

	/**
	 * Returns the first positive time, or 0 when no endpoint has one.
	 */
	public static long getLastRegistrationTime() {
		Enumeration en = endpoints.elements();
		SipEndpoint sip;
		long res;
		while(en.hasMoreElements()) {
			sip = (SipEndpoint) en.nextElement();
			res = sip.getLastRegistrationTime();
			if (res > 0) return res;
		}
		return 0;
	}

	/**
	 * regkey must not be null; only the first endpoint with a matching registration id is changed.
	 */
	public static void setStun(String regkey, String stunserver) {
		Enumeration en = endpoints.elements();
		SipEndpoint sip;
		while(en.hasMoreElements()) {
			sip = (SipEndpoint) en.nextElement();
			if (regkey.equals(sip.getRegistrationId())) {
				sip.setStun(stunserver);
				break;
			}
		}
	}

	public static void setProperty(String key, Object value) {
		Enumeration en = endpoints.elements();
		SipEndpoint sip;
		while(en.hasMoreElements()) {
			sip = (SipEndpoint) en.nextElement();
			sip.setProperty(key, value);
		}
	}

	public static void setRegistrationPassword(String pass) {
		Enumeration en = endpoints.elements();
		SipEndpoint sip;
		while(en.hasMoreElements()) {
			sip = (SipEndpoint) en.nextElement();
			// Stops at the first endpoint that accepts the password.
			if (sip.setRegistrationPassword(pass)) break;
		}
	}

}
