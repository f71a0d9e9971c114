/*
 * Abstracts a transport link: sendMessage writes one SIP message and may throw IOException, and
 * close releases it.
 */
package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.message.Message;

import java.io.IOException;

/**
 * This interface defines how messages are transported over the
 * network.
 * 
 */
public interface MessageChannel
{
	public void sendMessage(Message message) throws IOException;
	
	public void close();
}
