package com.smile.telephony.sip.stack;

/**
 * SipStack使用WSSMessageProcessor发送和接收消息，一个WSMessageProcessor对应多个
 * MessageChannel，通过MessageChannel发送和接收WebSocketSecure消息。
 */
public class WSSMessageProcessor extends WSMessageProcessor 
{
	/**
	 * 创建一个WSSMessageProcessor。
	 * @param sipStack 应用程序
	 * @param port 端口号
	 */
	public WSSMessageProcessor(SipStack sipStack, int port) throws Exception
	{
		super(sipStack, port);
	}
}
