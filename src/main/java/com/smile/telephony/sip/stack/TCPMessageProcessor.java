/*
 * Keeps a map of outgoing TCP channels keyed by host:port and opens a new socket per hop on
 * demand; TCPMessageChannel.close calls back to drop its entries. The constructor does not use its
 * port argument.
 */
package com.smile.telephony.sip.stack;

import java.net.InetAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * TCP message processor
 */
public class TCPMessageProcessor implements MessageProcessor {

	protected SipStack sipStack;
	private Hashtable channels;
	
	public TCPMessageProcessor(SipStack sipStack, int port) throws Exception {
		
		this.sipStack = sipStack;
		channels = new Hashtable();
	}
	
	
	/**
	 * Close and forget all message channels
	 */
	public void dispose() {
		// Clears the map, then closes each channel once.
		Object[] open = new HashSet(channels.values()).toArray();
		channels.clear();
		for (int i = 0; i < open.length; i++) {
			try {
				((TCPMessageChannel) open[i]).close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Create socket
	 */	
	protected Socket createSocket(InetAddress address, int port) throws Exception {
		return new Socket(address, port);
	}

	/**
	 * Get TCP message channel (new or existing)
	 */
	public MessageChannel getMessageChannel(Hop hop, boolean reopen, String ua) throws Exception {
		
		String key = hop.getHost() + ":" + hop.getPort();
		MessageChannel channel = (MessageChannel) channels.get(key);
		if (channel == null && reopen) {
			InetAddress iaddress = InetAddress.getByName(hop.getHost());
			channel = new TCPMessageChannel(createSocket(iaddress, hop.getPort()), this, sipStack);
			channels.put(key, channel);
			String nkey = iaddress.getHostAddress() + ":" + hop.getPort();
			if (!key.equals(nkey)) {
				channels.put(nkey, channel);
			}
		}
		return channel;
	}
	
	protected void removeMessageChannel(TCPMessageChannel channel) {
		removeMessageChannel(channel.getPeerAddress(), channel.getPeerPort(), channel);
	}
	
	/**
	 * Removes the IP key and the key built from InetAddress.getHostName, which may do a reverse
	 * lookup.
	 */
	private void removeMessageChannel(InetAddress iaddress, int port, TCPMessageChannel channel) {
		String key = iaddress.getHostAddress() + ":" + port;
		channels.remove(key, channel);
		String nkey = iaddress.getHostName() + ":" + port;
		if (!key.equals(nkey)) {
			channels.remove(nkey, channel);
		}
	}
	
}
