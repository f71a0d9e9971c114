/*
 * Counterpart event for incoming responses that pairs the response with its client transaction;
 * both are set once in the constructor and exposed through getters, and EventObject keeps the
 * source.
 */
package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.message.Response;

import java.util.EventObject;

/**
 * RESPONSE_RECEIVED event.
 * 
 */
public class ResponseEvent extends EventObject
{
	private Response m_response;
	private ClientTransaction m_transaction;

	public ResponseEvent(Object source, ClientTransaction clientTransaction, Response response)
	{
		super(source);
		m_response = response;
		m_transaction = clientTransaction;
	}

	public ClientTransaction getClientTransaction()
	{
		return this.m_transaction;
	}

	public Response getResponse()
	{
		return this.m_response;
	}
}
