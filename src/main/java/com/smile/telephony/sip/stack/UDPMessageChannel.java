/*
 * Carries SIP messages over UDP to and from one peer address and port. The receiving constructor
 * starts a thread for each datagram; that thread parses the raw bytes into a Request or Response
 * and passes it to the stack. The sending constructor only records the peer, and sendMessage
 * encodes the message and hands the datagram to the processor's shared socket. Outgoing responses
 * also report to the processor, through onResponse, any Warning text with code 399.
 */
package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.header.WarningHeader;
import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * Udp实现的消息通道
 */
public class UDPMessageChannel implements MessageChannel, Runnable {
	private UDPMessageProcessor messageProcessor;
	private SipStack stack;
	private InetAddress peerAddress;
	private int peerPort;
	private DatagramPacket packet;

	/**
	 * 创建一个新的UDPMessageChannel，用于接收消息
	 * @param packet 数据报文
	 * @param messageProcessor 消息处理器
	 */
	protected UDPMessageChannel(DatagramPacket packet, UDPMessageProcessor messageProcessor, SipStack stack)
	{
		this.messageProcessor = messageProcessor;
		this.stack = stack;
		this.packet = packet;
		peerAddress = packet.getAddress();
		peerPort = packet.getPort();
		// Parsing starts at once on its own thread, so the constructor returns before the message
		// is processed.
		new Thread(this).start();
	}

	/**
	* 创建一个新的UDPMessageChannel，用于发送消息
	* @param inetAddr 目标主机地址
	* @param port 目标主机端口号
	* @param messageProcessor 消息处理器
	* @param stack SipStack实例
	*/
	protected UDPMessageChannel(InetAddress inetAddr, int port, UDPMessageProcessor messageProcessor, SipStack stack)
	{
		this.messageProcessor = messageProcessor;
		this.stack = stack;
		peerAddress = inetAddr;
		peerPort = port;
	}

	/**
	 * 关闭通道（空方法）  
	 */
	public void close()
	{
	}

	/**
	 * 发送消息
	 * @param sipMessage Message SIP消息
	 */
	public void sendMessage(Message sipMessage) throws IOException {
		if(stack.channelLog())
		{
			stack.log(Thread.currentThread().getId() + "\t" + peerAddress + ":" + peerPort + "\t<- " + sipMessage.getCSeq().getSequenceNumber() + " " + sipMessage.getCSeq().getMethod() + (sipMessage instanceof Response ? " " + ((Response)sipMessage).getStatusCode() : ""));
		}

		if(sipMessage instanceof Response)
		{
			Response response = (Response)sipMessage;
			WarningHeader warning = (WarningHeader)response.getHeader("Warning");
			String warn = null;
			// Only a Warning with code 399 yields text; for example, a REGISTER response with
			// warning text x gives "REGISTER x", and any other response passes null.
			if(warning!=null && warning.getCode()==399)
				warn = response.getCSeq().getMethod() + " " + warning.getText();

			// Responses with status 100 or 401 are not reported to the processor.
			if(response.getStatusCode()!=401 && response.getStatusCode()!=100)
				messageProcessor.onResponse(peerAddress, warn);
		}

		byte[] msg = sipMessage.encodeAsBytes();
		DatagramPacket packet = new DatagramPacket(msg, msg.length, peerAddress, peerPort);
		messageProcessor.send(packet);
	}

	/**
	 * 实现Runnable的run方法
	 */
	public void run() {
		// The buffer may be longer than the datagram, for example 8192 bytes from the processor,
		// so only getLength bytes are parsed.
		byte[] buf = packet.getData();
		int length = packet.getLength();
		boolean crlf = false;
		int i = 0, j = 0;
		Message sipMessage = null;

		try {
			// A folded header such as "Via: a" CRLF " b" is joined as "Via: a b": the continuation
			// branch drops the CRLF, trims and appends a space, and the next line is trimmed and
			// appended.
			String line = "";
			// 从data第一个字节开始处理
			for (; i < length; i++) {
				// 如果该字节为换行，并且前一个字节为行尾的回车，
				// 则顺利得到一行分行（crlf=true）
				if (buf[i] == '\n' && i > 0 && buf[i - 1] == '\r') {
					// 如果分行标志被已经被设置为true
					// 即该行的前一个字节也是行尾标志，则该行长度为0
					// 表明该行是分隔头域和内容的空行
					if (crlf) { // 如果碰到空行
						// 把空行跳过，指向内容部分
						++i;
						// i now points at the first body byte, just after the blank CRLF line.
						break;
					}

					// 设置分行标志
					crlf = true;
				} else if (crlf) { // 否则分行
					// 如果该行下一个字节不是空格或TAB，
					// 表明下行不是该行的延续
					if (buf[i] != ' ' && buf[i] != '\t') {
						// 该行的最后一个字节为行尾标志CRLF，跳过
						line += (new String(buf, j, i - j)).trim();

						// 处理该行的内容
						// 如果sipMessage对象还没有被创建
						// 这条消息为请求消息或者响应消息的第一行
						if (sipMessage == null)
						{
							//当首行以SIP开头时，转换为Response，否则为Request
							if(line.startsWith("SIP"))
							{
								sipMessage = new Response(line);
							}
							else
							{
								sipMessage = new Request(line);
								((Request)sipMessage).setReceived(peerAddress.getHostAddress(), peerPort);
							}
						}
						else // 否则该句一定为消息头域
						{
							sipMessage.addHeader(line);
						}

						// 设置子串为空串
						line = "";

						// 如果下行为空，表明头域已经结束，保留分行标志；
						// 否则清除分行标志
						if(buf[i]!='\r')
							crlf = false;
					} else{
						// 该行的延续行行的前两个字节为CRLF，去掉这两个字节
						line += (new String(buf, j, i - j - 2)).trim() + " ";

						// 设置分行标志为false
						crlf = false;
					}

					// 将指针j指向下一个字符串行的起始
					j = i;
				}
			}
			
			// 创建消息实体
			int contentLength = Math.min(sipMessage.getContentLength(), length - i);
			// contentLength is the declared length capped at the bytes left after the headers, so
			// a Content-Length of 500 with 120 bytes remaining copies 120.
			if (contentLength > 0) {
				byte[] content = new byte[contentLength];
				System.arraycopy(buf, i, content, 0, contentLength);
				sipMessage.setContentBytes(content);
			}

			if(stack.channelLog())
			{
				stack.log(Thread.currentThread().getId() + "\t" + peerAddress + ":" + peerPort + "\t-> " + sipMessage.getCSeq().getSequenceNumber() + " " + sipMessage.getCSeq().getMethod() + (sipMessage instanceof Request ? "" : " " + ((Response)sipMessage).getStatusCode()));
			}

			// 应用程序处理消息
			stack.processMessage(sipMessage, this);
		} catch (Throwable ex) {
			// Any failure lands here, including a datagram with no complete first line, which
			// leaves sipMessage null; it is reported to the processor as "Invalid message".
			messageProcessor.onResponse(peerAddress, "Invalid message");

			if(stack.channelLog())
			{
				stack.log(Thread.currentThread().getId() + "\t" + peerAddress + "\tInvalid message - " + ex.getMessage());
			}
		}
	}
}
