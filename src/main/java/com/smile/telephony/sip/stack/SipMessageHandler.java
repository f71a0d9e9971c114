/*
 * Hands one message read from a TCP connection to the stack on its own thread, so the channel's
 * reader goes on reading while the message is processed.
 */
package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.message.Message;

class SipMessageHandler implements Runnable
{
	private Message message;
	private MessageChannel channel;
	private SipStack stack;

	SipMessageHandler(Message message, MessageChannel channel, SipStack stack)
	{
		this.message = message;
		this.channel = channel;
		this.stack = stack;
	}

	public void run()
	{
		try
		{
			stack.processMessage(message, channel);
		}
		catch(Throwable e)
		{
			stack.log("SipMessageHandler: " + e);
		}
	}
}
