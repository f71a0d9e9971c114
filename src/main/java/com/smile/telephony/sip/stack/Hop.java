/*
 * The next place a request goes: host, port and transport, as SipStack.getNextHop and
 * Dialog.getNextHop work them out from a Route header, an maddr parameter, the Request-URI or the
 * dialog's contact. A hop taken from an maddr parameter is flagged as a URI route.
 */
package com.smile.telephony.sip.stack;

public class Hop
{
	private String host;
	private int port;
	private String transport;
	private boolean uriRoute;

	public Hop(String host, int port, String transport)
	{
		this.host = host;
		this.port = port;
		this.transport = transport;
	}

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}

	public String getTransport()
	{
		return transport;
	}

	public void setURIRouteFlag()
	{
		uriRoute = true;
	}

	public boolean isURIRoute()
	{
		return uriRoute;
	}

	public String toString()
	{
		return host + ":" + port + "/" + transport;
	}
}
