/*
 * Event carrying an incoming request together with the server transaction it arrived on; both are
 * fixed in the constructor and only read back, and EventObject keeps the source.
 */
package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.message.Request;

import java.util.EventObject;

/**
 * REQUEST_RECEIVED event.
 * 
 */
public class RequestEvent extends EventObject
{
	private Request m_request;
	private ServerTransaction m_transaction;

	public RequestEvent(Object source, ServerTransaction serverTransaction, Request request)
	{
		super(source);
		m_transaction = serverTransaction;
		m_request = request;
	}

	public ServerTransaction getServerTransaction()
	{
		return m_transaction;
	}
	
	public Request getRequest()
	{
		return this.m_request;
	}
}
