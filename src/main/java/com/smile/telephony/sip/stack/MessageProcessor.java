/*
 * Defines the transport names and default SIP ports that Dialog.getNextHop applies (5061 for TLS,
 * otherwise 5060), plus hooks to dispose a processor and to get a channel for a hop, role and call
 * ID.
 */
package com.smile.telephony.sip.stack;

public interface MessageProcessor
{
	public static final String  TCP = "TCP";
	public static final String  UDP = "UDP";
	
	public static final String  SCTP = "SCTP";
	public static final String  TLS = "TLS";
	
	public static final String  WS = "WS";
	public static final String  WSS = "WSS";
	
	public static final int PORT_5060 = 5060;	
	
	public static final int PORT_5061 = 5061;
	
	/** Close just this message processor.
	 */
	public void dispose();
	
	/** Get a message channel 
	 */
	public MessageChannel getMessageChannel(Hop hop, boolean isClient, String callId) throws Exception;
}
