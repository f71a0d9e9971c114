/*
 * Keeps the open WebSocket channels keyed by local port and hands out a channel for sending.
 * getMessageChannel reuses whichever stored channel iteration yields first, whatever the hop, and
 * opens a new one only when none is stored and reopen is true. Channels remove themselves through
 * removeMessageChannel when they close.
 */
package com.smile.telephony.sip.stack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import smile.util.ResourceStore;

/**
 * SipStack使用WSMessageProcessor发送和接收消息，一个WSMessageProcessor对应多个
 * MessageChannel，通过MessageChannel发送和接收WebSocket消息。
 */
public class WSMessageProcessor implements MessageProcessor {
	public static final String PROTOCOL_SIP = "sip";
	public static final String PROTOCOL_SIP_SMILE = "sip.smile-soft.com";
	
	public static final String[] PROTOCOLS = new String[] {PROTOCOL_SIP, PROTOCOL_SIP_SMILE};

	protected SipStack sipStack;
	private Map channels;
	
	/**
	 * 创建一个WSMessageProcessor。
	 * @param sipStack 应用程序
	 * @param port 端口号
	 */
	public WSMessageProcessor(SipStack sipStack, int port) throws Exception
	{
		channels = new HashMap();
		this.sipStack = sipStack;
	}

	/**
	 * 返回已打开的第一个messagechannel；没有时若reopen为true则新建一个，
	 * 并以其本地端口号为key保存。
	 * @param hop 目标地址
	 * @return messagechannel MessageChannel
	 * @throws Exception 发生错误时抛出异常
	 */
	public MessageChannel getMessageChannel(Hop hop, boolean reopen, String ua) throws Exception
	{
		WSMessageChannel channel = null;
		Iterator itr = channels.values().iterator();
		if(itr.hasNext())
		{
			channel = (WSMessageChannel)itr.next();
		}
		
		// With no stored channel and reopen false, null is returned.
		if(channel == null && reopen)
		{
			String url = hop.getTransport() + "://" + hop.getHost() + ":" + hop.getPort();
			String protocol = sipStack.isClient() ? PROTOCOL_SIP_SMILE : PROTOCOL_SIP;
			channel = new WSMessageChannel(url, protocol, ua, this, sipStack);
			// The local port is the key that close and onClose later use to remove this channel.
			channels.put(channel.getLocalPort(), channel);
			ResourceStore.toLog("open channel " + channel);
		}
		
		return channel;
	}
	
	protected String removeMessageChannel(int port)
	{
		WSMessageChannel channel = (WSMessageChannel)channels.remove(port);
		ResourceStore.error("remove channel " + channel + " on port " + port);
		return channel != null ? channel.getPeerAddress().getHostAddress() : null;
	}

	/**
	 * 停止服务，关闭所有MessageChannel。
	 */
	public void dispose()
	{
		Iterator itr = channels.values().iterator();
		while(itr.hasNext())
			((WSMessageChannel)itr.next()).close();
		
		channels.clear();
	}
}
