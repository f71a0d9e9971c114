/*
 * Opens outgoing TLS sockets for the TCP processor by overriding its socket creation hook, giving
 * each socket a trust manager built for the target address.
 */
package com.smile.telephony.sip.stack;

import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * TLS实现
 */
public class TLSMessageProcessor extends TCPMessageProcessor
{
	public TLSMessageProcessor(SipStack stack, int port) throws Exception
	{
		super(stack, port);
	}

	protected Socket createSocket(InetAddress ipAddr, int port)
			throws Exception
	{
		TrustManager trustManagers[] = {new com.smile.security.TrustManager(ipAddr)};
		SSLContext sslContext = SSLContext.getInstance("SSL");
		sslContext.init(null, trustManagers, null);
		SSLSocketFactory sslFactory = sslContext.getSocketFactory();
		// The local side is bound to the stack's address with port 0, so the system picks the
		// local port.
		SSLSocket ssls = (SSLSocket)sslFactory.createSocket(ipAddr, port, sipStack.getInetAddress(), 0);

		return ssls;
	}
}
