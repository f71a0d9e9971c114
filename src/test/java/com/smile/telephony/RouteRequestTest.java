package com.smile.telephony;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.smile.telephony.sip.SipDeviceEx;
import com.smile.telephony.sip.SipPort;

public class RouteRequestTest {
	/**
	 * SipDeviceEx makes a WSS, a TLS and a UDP endpoint, and only the one the client registers on
	 * gets a SIP stack: an outgoing call must go to a port of that one, not to the first idle port.
	 */
	@Test
	public void aCallGoesOutOnlyOnAnEndpointWithASipStack() throws Exception {
		SipDeviceEx device = new SipDeviceEx();
		device.startBoard("sip", new byte[1]);
		Resource[] ports = device.getResources();
		SipPort wss = (SipPort) ports[0], tls = (SipPort) ports[1], udp = (SipPort) ports[2];
		// what SipEndpoint.doRegistration does for the WSS endpoint, without a registrar
		Map<String, Object> props = new HashMap<>();
		props.put("sip.protocol", "WSS");
		props.put("h323.address", "127.0.0.1");
		props.put("h323.port", 0);
		wss.getEndpoint().setProperties(props);

		RouteRequest request = new RouteRequest(new CTIPort(tls, null), "bob", 10, null, null, "alice", null,
				new CallInfo(""), new HashMap<>());
		assertNull(RouteRequest.getRouteRequest(new CTIPort(udp, null)));
		assertNull(RouteRequest.getRouteRequest(new CTIPort(tls, null)));
		assertSame(request, RouteRequest.getRouteRequest(new CTIPort(wss, null)));
	}
}
